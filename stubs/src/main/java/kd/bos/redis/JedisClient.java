// Stand-in for the platform's kd.bos.redis.JedisClient: one Jedis connection (pooled or not), closed after use.
package kd.bos.redis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Slowlog;

public class JedisClient implements AutoCloseable {
    private final Jedis jedis;

    public JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public Jedis getJedis() {
        return jedis;
    }

    /** INFO, one map per section; values keep the trailing '\r' of the reply lines */
    public List<Map> getRedisInfo() {
        List<Map> sections = new ArrayList<>();
        Map<String, String> section = null;
        for (String line : jedis.info().split("\n")) {
            if (line.startsWith("#")) {
                section = new LinkedHashMap<>();
                sections.add(section);
            } else if (section != null && line.indexOf(':') > 0) {
                section.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
            }
        }
        return sections;
    }

    public List<Slowlog> getLogs(long entries) {
        return jedis.slowlogGet(entries);
    }

    public String type(String key) {
        return jedis.type(key);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
