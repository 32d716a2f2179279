/*
 * Keeps monitor sessions in the shared distributed cache. Each session map is stored under
 * "monitor-session-" plus its id, and its time to live depends on the id's suffix. Calling
 * expireAfter restarts the full timeout.
 */
package kd.bos.eye.auth;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionableCache;

public class DistributeSessionStore extends SessionStore {

    private static final int TIMEOUT_SECONDS = Integer.getInteger("monitor.session.expire.time", 1800); // 一次会话过期时长，单位秒，默认30分钟

    /**
     * Ids ending in "$COSMICEYE" use this timeout, which defaults to 7200 seconds.
     */
    private static final int COSMIC_EYE_TIMEOUT_SECONDS = Integer.getInteger("cosmiceye.session.expire.time", 2 * 3600);

    private static final String SESSION_KEY_PRE = "monitor-session-";

    private DistributeSessionableCache cache;

    public DistributeSessionStore() {
        this.cache = CacheFactory.getCommonCacheFactory().$getDistributeSessionableCache();
    }

    private String makeKey(String sessionId) {
        return SESSION_KEY_PRE + sessionId;
    }

    /**
     * For example, "abc$COSMICEYE" gets 7200 seconds and "abc" gets 1800 seconds, assuming neither
     * property is set.
     */
    private int getTimeoutSeconds(String sessionId) {
        return sessionId.endsWith("$COSMICEYE") ? COSMIC_EYE_TIMEOUT_SECONDS : TIMEOUT_SECONDS;
    }

    @Override
    public void store(String sessionId, Map<String, String> sessionInfo) {
        // The expiry is set right after the put, so a stored session always has a time to live.
        cache.put(makeKey(sessionId), sessionInfo);
        cache.expireAfter(makeKey(sessionId), getTimeoutSeconds(sessionId));
    }

    @Override
    public void expireAfter(String sessionId) {
        cache.expireAfter(makeKey(sessionId), getTimeoutSeconds(sessionId));
    }

    @Override
    public boolean exists(String sessionId) {
        // A session map that is missing or empty both count as absent.
        Map<String, String> all = cache.getAll(makeKey(sessionId));
        return all != null && !all.isEmpty();
    }

    @Override
    public Map<String, String> get(String sessionId) {
        return cache.getAll(makeKey(sessionId));
    }

    @Override
    public void remove(String sessionId) {
        cache.remove(makeKey(sessionId));
    }

    @Override
    public DistributeSessionableCache getCache() {
        return this.cache;
    }
}
