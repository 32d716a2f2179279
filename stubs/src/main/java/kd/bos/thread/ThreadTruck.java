// Stand-in for the platform's kd.bos.thread.ThreadTruck: per-thread bag of values, emptied by close().
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {

    private static final ThreadLocal<ThreadTruck> TRUCK = ThreadLocal.withInitial(ThreadTruck::new);

    private final Map<String, Object> values = new HashMap<>();

    public static ThreadTruck current() {
        return TRUCK.get();
    }

    public static void put(String key, Object value) {
        current().values.put(key, value);
    }

    public static Object get(String key) {
        return current().values.get(key);
    }

    public void close() {
        values.clear();
        TRUCK.remove();
    }
}
