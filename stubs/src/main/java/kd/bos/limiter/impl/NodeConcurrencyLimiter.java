// Stand-in for the platform's kd.bos.limiter.impl.NodeConcurrencyLimiter: this node's limiter; keeps the lock timeout of
// each reentrant scene it serves.
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeConcurrencyLimiter {

    private static final Map<String, Long> LOCK_TIMEOUTS = new ConcurrentHashMap<>();

    public static void updateCache(String sceneCode, Long lockTimeout) {
        LOCK_TIMEOUTS.put(sceneCode, lockTimeout);
    }
}
