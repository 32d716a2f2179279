/*
 * Tests the config routes of this node and checks that their effects spread to the second eye
 * node. Governance switches and RPC timeouts end up as system properties. The second node's values
 * are read back through its system-properties route. A unified config value is checked through the
 * thread dump route of the second node, which shows the value its hook received. Propagation is
 * asynchronous, so every check on the second node polls with await.
 */
package kd.bos.eye.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * Governance switches, RPC timeouts and unified config values saved on this node and seen on the second node.
 */
public class ConfigHandlersTest extends EyeTestBase {

    /**
     * The second node must be running before any value is saved, or it would miss the spread.
     */
    @BeforeAll
    static void startSecondNode() throws Exception {
        SecondEyeNode.start();
    }

    /** the value of a system property on the second node */
    static String secondNodeProperty(String key) throws Exception {
        // Asks the second node for a single property. An empty answer means the property is not
        // set, so this returns null.
        JSONArray props = SecondEyeNode.get("/monitor/goldeye/systemproperties?properties=" + key).getJSONArray("data");
        return props.isEmpty() ? null : props.getJSONObject(0).getString("value");
    }

    @Test
    void governanceSwitchIsSavedAndSpread() throws Exception {
        // requestType 1 saves the switch. The response echoes the saved value, and this JVM's
        // gov.topology.enable property is set right away.
        JSONObject rsp = post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govTopologyEnable", "true"));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        assertEquals("true", rsp.getJSONObject("data").getString("govTopologyEnable"));
        assertEquals("true", System.getProperty("gov.topology.enable"));
        await("gov.topology.enable on the second node", () -> "true".equals(secondNodeProperty("gov.topology.enable")));
        // A body with no requestType only reads the current settings back.
        assertEquals("true", post("/monitor/eye/config/governConfig", Map.of()).getJSONObject("data").getString("govTopologyEnable"));
        // Switches governance back off so later tests start from the default.
        post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govTopologyEnable", "false"));
    }

    @Test
    void rpcTimeoutIsAddedChangedDeletedAndSpread() throws Exception {
        String api = "/monitor/eye/config/rpcConfig";
        // Adds an RPC timeout of 3000 ms for API GLService.post of app fi. It becomes the property
        // mservice.rpc.fi.GLService.post.
        JSONObject rsp = post(api, Map.of("requestType", 0, "appId", "fi", "apiName", "GLService.post", "timeout", 3000));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        JSONObject row = rsp.getJSONArray("data").getJSONObject(0);
        assertEquals("GLService.post", row.getString("apiName"));
        await("the timeout on the second node", () -> "3000".equals(secondNodeProperty("mservice.rpc.fi.GLService.post")));

        // Changing the timeout to 5000 under the same id updates the row and the local property
        // together.
        rsp = post(api, Map.of("requestType", 2, "id", row.getString("id"), "appId", "fi", "apiName", "GLService.post", "timeout", 5000));
        assertEquals(5000, rsp.getJSONArray("data").getJSONObject(0).getIntValue("timeout"), rsp.toJSONString());
        assertEquals("5000", System.getProperty("mservice.rpc.fi.GLService.post"));
        // Renaming the API under the same id blanks the property of the old name to an empty
        // string rather than removing it.
        post(api, Map.of("requestType", 2, "id", row.getString("id"), "appId", "fi", "apiName", "GLService.save", "timeout", 5000));
        assertEquals("", System.getProperty("mservice.rpc.fi.GLService.post"));

        // Deleting the last row leaves an empty list, and the property of the old name stays
        // blank.
        rsp = post(api, Map.of("requestType", 3, "id", row.getString("id")));
        assertTrue(rsp.getJSONArray("data").isEmpty(), rsp.toJSONString());
        assertEquals("", System.getProperty("mservice.rpc.fi.GLService.post"));

        // An add without appId is refused with code -1.
        rsp = post(api, Map.of("requestType", 0, "apiName", "GLService.post"));
        assertEquals(-1, rsp.getIntValue("code"), rsp.toJSONString());
    }

    @Test
    void unifiedConfigValueReachesTheHookOfTheSecondNode() throws Exception {
        // The thread dump of the second node reports this key's value as afterTimeShow, which
        // makes it a probe for the hook.
        String key = "monitor.threaddump.termination.showtime";
        String dump = "/monitor/goldeye/threaddump?threadname=Reference%20Handler";
        // the second node caches the value it has read for a minute: only the spread hook can change it sooner
        assertTrue(SecondEyeNode.get(dump).toJSONString().contains("\"afterTimeShow\":60"));
        // A save must carry the entry's current module and description, so they are read from a
        // query first.
        JSONObject entity = post("/monitor/eye/unifiedconfig", Map.of("requestType", "query", "key", key))
                .getJSONObject("data").getJSONArray("configData").getJSONObject(0);
        JSONObject rsp = post("/monitor/eye/unifiedconfig", Map.of("requestType", "save", "key", key, "module", entity.getString("module"),
                "description", entity.getString("description"), "value", "91"));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        // The value 91 must reach the second node through the spread hook within the await
        // timeout, since its own cache would hold 60 for a minute.
        await("the new value on the second node", () -> SecondEyeNode.get(dump).toJSONString().contains("\"afterTimeShow\":91"));

        // Saving with a changed description is refused with code -1 and a fixed message, even
        // though the value also changed.
        rsp = post("/monitor/eye/unifiedconfig", Map.of("requestType", "save", "key", key, "module", entity.getString("module"),
                "description", "changed", "value", "92"));
        assertEquals(-1, rsp.getIntValue("code"), rsp.toJSONString());
        assertEquals("The description not allowed to be modified", rsp.getString("msg"));
    }
}
