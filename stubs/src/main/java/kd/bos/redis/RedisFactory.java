// Stand-in for the platform's kd.bos.redis.RedisFactory: one Jedis pool per Redis URL ("host:port[/db][?password=p]",
// XCache "xcache:host:port"), opened for the URLs of redis.serversForCache and redis.serversForSession at first use.
package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.redis.pool.Pool0;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class RedisFactory {
    // read by reflection by the monitor pages
    private static final Map<String, Pool0> poolMap = new ConcurrentHashMap<>();

    static {
        for (String key : new String[] { "redis.serversForCache", "redis.serversForSession" }) {
            String urls = System.getProperty(key);
            if (urls != null && !urls.trim().isEmpty()) {
                for (String url : urls.split(",")) {
                    getPool(url.trim());
                }
            }
        }
    }

    public static JedisClient getJedisClient(String url) {
        return new JedisClient(getPool(url).getResource());
    }

    private static Pool0 getPool(String url) {
        return poolMap.computeIfAbsent(url, u -> {
            String address = RedisProtocols.isXCache(u) ? u.substring(u.indexOf(':') + 1) : u;
            String password = null;
            int q = address.indexOf('?');
            if (q >= 0) {
                for (String param : address.substring(q + 1).split("&")) {
                    if (param.startsWith("password=")) {
                        password = param.substring("password=".length());
                    }
                }
                address = address.substring(0, q);
            }
            int db = Protocol.DEFAULT_DATABASE;
            int slash = address.indexOf('/');
            if (slash >= 0) {
                db = address.length() > slash + 1 ? Integer.parseInt(address.substring(slash + 1)) : db;
                address = address.substring(0, slash);
            }
            String host = address.substring(0, address.lastIndexOf(':'));
            int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
            return new Pool0(new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, password, db));
        });
    }
}
