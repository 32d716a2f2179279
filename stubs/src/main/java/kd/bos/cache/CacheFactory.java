// Stand-in for the platform's kd.bos.cache.CacheFactory: hands out this node's in-process caches (with expiry) instead of Redis-backed ones.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every caller gets the same sessionable cache, while a sessionless cache is made per region name
 * on first request; the no-argument getter uses region default.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private static final DistributeSessionableCache SESSIONABLE = new DistributeSessionableCache();
    static final Map<String, DistributeSessionlessCache> SESSIONLESS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionableCache $getDistributeSessionableCache() {
        return SESSIONABLE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return SESSIONLESS.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
