// Stand-in for the platform's kd.bos.cache.LocalCacheMonitor: lists and clears this node's in-process key/value caches (the CacheFactory regions; the session store is left alone).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sizes count the characters of each key and of String.valueOf each value, with expired entries
 * still stored included; a null filter lists every region, and clearCache acts only for type
 * sessionless.
 */
public class LocalCacheMonitor {

    private static final String TYPE = "sessionless";

    public static List<LocalCacheMonitorInfo> getCaches(String cacheKey) {
        List<LocalCacheMonitorInfo> list = new ArrayList<>();
        CacheFactory.SESSIONLESS.forEach((region, cache) -> {
            if (cacheKey == null || region.contains(cacheKey)) {
                long keySize = 0, valueSize = 0;
                for (Map.Entry<String, Object[]> e : cache.store.entrySet()) {
                    keySize += e.getKey().length();
                    valueSize += String.valueOf(e.getValue()[0]).length();
                }
                list.add(new LocalCacheMonitorInfo(region, TYPE, cache.store.size(), keySize, valueSize));
            }
        });
        return list;
    }

    public static void clearCache(String region, String type) {
        DistributeSessionlessCache cache = CacheFactory.SESSIONLESS.get(region);
        if (TYPE.equals(type) && cache != null) {
            cache.store.clear();
        }
    }

    public static void clearAllLocalCache() {
        CacheFactory.SESSIONLESS.values().forEach(c -> c.store.clear());
    }
}
