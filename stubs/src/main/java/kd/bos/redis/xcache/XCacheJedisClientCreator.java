// Stand-in for the platform's kd.bos.redis.xcache.XCacheJedisClientCreator: an unpooled connection to one XCache node "host:port[/...]".
package kd.bos.redis.xcache;

import redis.clients.jedis.Jedis;

public class XCacheJedisClientCreator {
    public static Jedis create(String url) {
        String address = url.split("[/?]")[0];
        return new Jedis(address.substring(0, address.lastIndexOf(':')),
                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
    }
}
