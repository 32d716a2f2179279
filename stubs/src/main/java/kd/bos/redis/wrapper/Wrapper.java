// Stand-in for the platform's kd.bos.redis.wrapper.Wrapper: wraps a raw Jedis connection as a JedisClient.
package kd.bos.redis.wrapper;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.Jedis;

public class Wrapper {
    public static JedisClient wrap(Jedis jedis) {
        return new JedisClient(jedis);
    }
}
