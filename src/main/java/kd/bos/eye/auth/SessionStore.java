/*
 * Defines the session storage operations. A single shared instance, a DistributeSessionStore, is
 * created when the class loads and returned by the static get(). The static get() is a separate
 * method from the abstract get(String), which reads one session.
 */
package kd.bos.eye.auth;

import java.util.Map;

import kd.bos.cache.DistributeSessionableCache;

public abstract class SessionStore {

    private static SessionStore instance = new DistributeSessionStore();

    public abstract void store(String sessionId, Map<String, String> sessionInfo);

    public abstract boolean exists(String sessionId);

    public abstract Map<String, String> get(String sessionId);

    public abstract void remove(String sessionId);

    public abstract void expireAfter(String sessionId);

    public static SessionStore get() {
        return instance;
    }

    public abstract DistributeSessionableCache getCache();
}
