// Stand-in for the platform's kd.bos.redis.pool.Pool0: the Jedis pool of one Redis URL.
package kd.bos.redis.pool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class Pool0 {
    private final JedisPool pool;

    public Pool0(JedisPool pool) {
        this.pool = pool;
    }

    public Jedis getResource() {
        return pool.getResource();
    }
}
