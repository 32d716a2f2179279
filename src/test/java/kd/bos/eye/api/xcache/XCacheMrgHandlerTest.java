/*
 * Starts a Redis-protocol server, stores a hash and a 10000-character string, opens a pool for it
 * as an XCache node, then asks the XCache console for node info, the hash's value and the big
 * keys.
 */
package kd.bos.eye.api.xcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.redis.RedisFactory;
import redis.clients.jedis.Jedis;
import servers.RedisLauncher;

/**
 * The XCache console over a live Redis-protocol server used as a hosted XCache node.
 */
class XCacheMrgHandlerTest extends EyeTestBase {

    @Test
    void showsNodeInfoAKeyAndTheBigKeys() throws Exception {
        String node = RedisLauncher.start(0);
        try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(node.substring(node.indexOf(':') + 1)))) {
            jedis.hset("eye:test:hash", "f", "1");
            jedis.set("eye:test:big", "x".repeat(10000));
        }
        // The "xcache:" prefix opens the pool as an XCache node, which the console then lists in
        // mode "hosting".
        RedisFactory.getJedisClient("xcache:" + node).close();

        // bigKeySize 5000 is below the 10000-character value, so eye:test:big is reported;
        // bigKeyCount 1 asks for one item.
        JSONObject rsp = post("/monitor/eye/xcache", Map.of("kv", "eye:test:hash", "node", node, "bigKeySize", 5000, "bigKeyCount", 1));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        assertEquals("hosting", rsp.getJSONArray("nodeList").getJSONObject(0).getString("mode"));
        assertFalse(rsp.getJSONObject("nodeData").getJSONObject(node).getJSONArray("runtimeList").isEmpty());
        // The hash comes back in Map text form, {f=1}.
        assertEquals("{f=1}", rsp.getString("commandData"));
        assertEquals("eye:test:big", rsp.getJSONObject("bigKeyAnalysisResult").getJSONArray("items").getJSONObject(0).getString("key"));
    }
}
