// Stand-in for the platform's kd.bos.thread.ThreadLocalUtils: reads another thread's ThreadLocal value by reflection
// (needs --add-opens java.base/java.lang=ALL-UNNAMED on Java 17).
package kd.bos.thread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ThreadLocalUtils {

    public static Object getThreadLocalValue(Thread thread, ThreadLocal<?> threadLocal) throws Exception {
        Field mapField = Thread.class.getDeclaredField("threadLocals");
        mapField.setAccessible(true);
        Object map = mapField.get(thread);
        if (map == null) {
            return null;
        }
        Method getEntry = map.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);
        getEntry.setAccessible(true);
        Object entry = getEntry.invoke(map, threadLocal);
        if (entry == null) {
            return null;
        }
        Field valueField = entry.getClass().getDeclaredField("value");
        valueField.setAccessible(true);
        return valueField.get(entry);
    }
}
