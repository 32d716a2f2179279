// Stand-in for the platform's kd.bos.cache.DistributeSessionableCache: a hash per key with expiry (Redis HSET/HGET/HGETALL/DEL/EXPIRE), kept in this process.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Expiry is checked only when a key is read, and a write sweeps out all expired keys only once
 * more than 1000 are stored. A key never expires until expireAfter is called on it, and the map
 * put skips null values.
 */
public class DistributeSessionableCache {

    private static class Entry {
        final Map<String, String> fields = new ConcurrentHashMap<>();
        volatile long expireAt = Long.MAX_VALUE;
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    private Entry live(String key) {
        Entry e = store.get(key);
        if (e != null && e.expireAt <= System.currentTimeMillis()) {
            store.remove(key, e);
            return null;
        }
        return e;
    }

    private Entry liveOrNew(String key) {
        if (store.size() > 1000) {
            long now = System.currentTimeMillis();
            store.values().removeIf(x -> x.expireAt <= now);
        }
        Entry e = live(key);
        return e != null ? e : store.computeIfAbsent(key, k -> new Entry());
    }

    public void put(String key, Map<String, String> values) {
        Entry e = liveOrNew(key);
        values.forEach((f, v) -> {
            if (v != null) {
                e.fields.put(f, v);
            }
        });
    }

    public void put(String key, String field, String value) {
        liveOrNew(key).fields.put(field, value);
    }

    public Object get(String key, String field) {
        Entry e = live(key);
        return e == null ? null : e.fields.get(field);
    }

    public Map<String, String> getAll(String key) {
        Entry e = live(key);
        return e == null ? new HashMap<>() : new HashMap<>(e.fields);
    }

    public void remove(String key) {
        store.remove(key);
    }

    public void expireAfter(String key, int seconds) {
        Entry e = live(key);
        if (e != null) {
            e.expireAt = System.currentTimeMillis() + seconds * 1000L;
        }
    }
}
