// Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: key/value with a time to live (Redis SETEX/GET), kept in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An expired value reads as null and is dropped on get; a put sweeps out expired entries once more
 * than 1000 keys are stored.
 */
public class DistributeSessionlessCache {

    final Map<String, Object[]> store = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        if (store.size() > 1000) {
            long now = System.currentTimeMillis();
            store.values().removeIf(x -> (long) x[1] <= now);
        }
        store.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public Object get(String key) {
        Object[] e = store.get(key);
        if (e == null) {
            return null;
        }
        if ((long) e[1] <= System.currentTimeMillis()) {
            store.remove(key, e);
            return null;
        }
        return e[0];
    }
}
