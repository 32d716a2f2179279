// Stand-in for the platform's kd.bos.govern.timeout.ThreadTimeoutManager: finds request threads of this JVM and hands
// termination to the ThreadTimeoutService registered through java.util.ServiceLoader.
package kd.bos.govern.timeout;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.govern.eventdata.EventType;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.thread.ThreadTruck;

public class ThreadTimeoutManager {

    private static final ThreadTimeoutService SERVICE = ServiceLoader.load(ThreadTimeoutService.class).findFirst().orElse(null);

    public static Thread getThreadByName(String threadName) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) {
                return thread;
            }
        }
        return null;
    }

    /** a thread whose name starts with namePrefix and carries "/traceId:<traceId>" */
    public static Thread getThreadByTraceId(String traceId, String namePrefix) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith(namePrefix) && name.contains("/traceId:" + traceId)) {
                return thread;
            }
        }
        return null;
    }

    /** the value the thread keeps under key in its ThreadTruck */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(Thread thread, String key, Class<T> clazz) {
        try {
            Field truckField = ThreadTruck.class.getDeclaredField("TRUCK");
            truckField.setAccessible(true);
            Object truck = ThreadLocalUtils.getThreadLocalValue(thread, (ThreadLocal<?>) truckField.get(null));
            if (truck == null) {
                return null;
            }
            Field valuesField = ThreadTruck.class.getDeclaredField("values");
            valuesField.setAccessible(true);
            Object value = ((Map<String, Object>) valuesField.get(truck)).get(key);
            return clazz.isInstance(value) ? (T) value : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void terminateRequest(EventType eventType, String traceId, long threadId, String threadName) {
        service().terminateRequest(eventType, traceId, threadId, threadName);
    }

    public static void terminateSql(EventType eventType, String traceId, long threadId, String threadName) {
        service().terminateSql(eventType, traceId, threadId, threadName);
    }

    private static ThreadTimeoutService service() {
        if (SERVICE == null) {
            throw new IllegalStateException("no " + ThreadTimeoutService.class.getName() + " registered");
        }
        return SERVICE;
    }
}
