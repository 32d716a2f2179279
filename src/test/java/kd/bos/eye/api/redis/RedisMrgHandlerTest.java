/*
 * Starts a redis-server on a free port, seeds it, makes this node open its pool for that server,
 * then asks the Redis console for that node's info, slow log and one key's value.
 */
package kd.bos.eye.api.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.Jedis;
import servers.RedisLauncher;

/**
 * The Redis console over a live redis-server whose pool this node has opened.
 */
class RedisMrgHandlerTest extends EyeTestBase {

    @Test
    void showsInfoSlowLogAndAKeysValue() throws Exception {
        String node = RedisLauncher.start(0);
        // The node string is host:port, so the port is the text after the first colon.
        try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(node.substring(node.indexOf(':') + 1)))) {
            // A threshold of 0 puts every command into the slow log, so slowList is not empty even
            // after this small amount of work.
            jedis.configSet("slowlog-log-slower-than", "0");
            jedis.set("eye:test:string", "v1");
        }
        // the node opens its pools as it uses Redis
        RedisFactory.getJedisClient(node).close();

        // kv names the key whose value comes back in commandData; node selects the entry read
        // under data.
        JSONObject rsp = post("/monitor/eye/redis", Map.of("kv", "eye:test:string", "node", node));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        assertEquals("v1", rsp.getString("commandData"));
        JSONObject data = rsp.getJSONObject("data").getJSONObject(node);
        assertTrue(data.getJSONArray("runtimeList").toJSONString().contains("\"key\":\"redis_version\""));
        assertFalse(data.getJSONArray("slowList").isEmpty());
    }
}
