/*
 * Drives the rate-limiter scene endpoints through a whole lifecycle: a scene is added, read back
 * from the query list, updated and deleted. After each step the test checks both the stored row
 * and the in-memory ConcurrentSceneManager.scenes map, so the map has to reflect each change by
 * the time the HTTP call returns. A final add without a scene code must be refused with code -1.
 */
package kd.bos.eye.api.limiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.limiter.scene.ConcurrentSceneManager;

/**
 * Rate-limiter scenes: kept in T_MONITOR_RATELIMITER_SCENE and spread through the config service into the
 * platform's ConcurrentSceneManager.
 */
public class RateLimiterSceneTest extends EyeTestBase {

    private static final String RL = "/monitor/eye/ratelimiter/";

    /**
     * Scans the whole query list for the row whose sceneCode matches and returns null when none
     * does, which the check after delete relies on.
     */
    private static JSONObject scene(String code) throws Exception {
        JSONArray scenes = get(RL + "query").getJSONArray("data");
        for (Object o : scenes) {
            if (code.equals(((JSONObject) o).getString("sceneCode"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    void sceneIsAddedUpdatedAndDeleted() throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("sceneName", "Bill save");
        info.put("sceneCode", "t_bill_save");
        info.put("sceneType", "0");
        info.put("limitType", "0");
        info.put("range", "2");
        info.put("tenantIsolation", "1");
        info.put("concurrency", 5);
        info.put("lockTimeout", 3000);
        info.put("timeoutKillSql", "0");
        info.put("singleUserLimit1", "1");
        info.put("slowTime", 1000);
        info.put("duplicateWindowTime", 0);
        info.put("limitEnable", "1");
        assertEquals(0, post(RL + "add", info).getIntValue("code"));
        JSONObject saved = scene("t_bill_save");
        // The stored row returns concurrency as a string, while the manager holds it as a long.
        assertEquals("5", saved.getString("concurrency"));
        assertEquals(5L, ConcurrentSceneManager.scenes.get("t_bill_save").getConcurrency());
        assertTrue(ConcurrentSceneManager.scenes.get("t_bill_save").isTenantIsolation());

        // Reuses the saved row, id included, as the update body, so only concurrency changes.
        saved.put("concurrency", 8);
        assertEquals(0, post(RL + "update", saved).getIntValue("code"));
        assertEquals("8", scene("t_bill_save").getString("concurrency"));
        assertEquals(8L, ConcurrentSceneManager.scenes.get("t_bill_save").getConcurrency());

        // Delete takes the id as a query parameter and an empty body.
        assertEquals(0, post(RL + "delete?id=" + saved.getString("id"), Map.of()).getIntValue("code"));
        assertEquals(null, scene("t_bill_save"));
        assertFalse(ConcurrentSceneManager.scenes.containsKey("t_bill_save"));

        // a scene without its code is refused
        info.remove("sceneCode");
        // Every other field of info is still set, so the missing code alone causes the -1.
        assertEquals(-1, post(RL + "add", info).getIntValue("code"));
    }
}
