// Stand-in for the platform's kd.bos.redis.RedisProtocols: XCache URLs begin with "xcache" (xcache:host:port, xcache_mservice:group:port).
package kd.bos.redis;

public class RedisProtocols {
    public static boolean isXCache(String url) {
        return url != null && url.startsWith("xcache") && url.indexOf(':') > 0;
    }
}
