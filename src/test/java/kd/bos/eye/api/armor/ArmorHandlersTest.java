/*
 * Tests the flow and degrade rule routes of the armor API against the in-process guard rule
 * managers and against a second eye node. Every test talks to the routes with a requestType code:
 * 0 adds, 1 lists, 2 changes and 3 deletes. Added rules are checked twice. They are read back from
 * FlowRuleManager or DegradeRuleManager on this JVM, and the test waits until they show up in the
 * second node's resources on the API link page. The second node is started once before any test,
 * so its broadcast target exists when the first rule is saved.
 */
package kd.bos.eye.api.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.armor.core.SphU;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.eye.EyeTestBase;
import kd.bos.eye.api.config.SecondEyeNode;

/**
 * Flow and degrade rules: added, listed, changed and deleted through the routes; they reach the guard of this node and, through
 * the broadcast, of the second node (seen on the API link page).
 */
public class ArmorHandlersTest extends EyeTestBase {

    /**
     * Starting the second node here makes it registered before any rule is added, so the broadcast
     * of the first rule can reach it.
     */
    @BeforeAll
    static void startSecondNode() throws Exception {
        SecondEyeNode.start();
    }

    /** the guard resources of the second node, as the API link page shows them */
    private static JSONArray secondNodeResources() throws Exception {
        // The API link page answers with one entry per eye node, each carrying its port and its
        // guard resources.
        JSONArray nodes = get("/monitor/eye/armor/getApiLinkData").getJSONArray("data");
        for (int i = 0; i < nodes.size(); i++) {
            if (SecondEyeNode.start().endsWith(":" + nodes.getJSONObject(i).getString("port"))) {
                return nodes.getJSONObject(i).getJSONArray("resources");
            }
        }
        throw new AssertionError("no second node in " + nodes);
    }

    @Test
    void flowRuleIsAddedChangedDeletedAndReachesTheGuards() throws Exception {
        String api = "/monitor/eye/armor/flow";
        // requestType 0 adds a flow rule limiting kd.fi.GLService.post to a count of 2.
        JSONObject rsp = post(api, Map.of("requestType", 0, "resource", "kd.fi.GLService.post", "grade", 1, "count", 2));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        // The id returned by the add is the key that the change and delete requests below must
        // send.
        String id = rsp.getJSONArray("data").getJSONObject(0).getString("id");
        assertEquals(2.0, FlowRuleManager.getRules("kd.fi.GLService.post").get(0).getCount());
        // The broadcast to the other node is asynchronous, so the test polls instead of asserting
        // at once.
        await("the rule on the second node", () -> secondNodeResources().toJSONString().contains("kd.fi.GLService.post"));

        // A change sends the full rule again under the same id; the count goes from 2 to 50 on
        // this node at once.
        rsp = post(api, Map.of("requestType", 2, "id", id, "resource", "kd.fi.GLService.post", "grade", 1, "count", 50));
        assertEquals(50.0, rsp.getJSONArray("data").getJSONObject(0).getDoubleValue("count"), rsp.toJSONString());
        assertEquals(50.0, FlowRuleManager.getRules("kd.fi.GLService.post").get(0).getCount());

        rsp = post(api, Map.of("requestType", 3, "id", id));
        assertTrue(rsp.getJSONArray("data").isEmpty(), rsp.toJSONString());
        // The whole flow rule list on this node is empty, which holds only while no other test
        // leaves flow rules behind.
        assertTrue(FlowRuleManager.getRules().isEmpty());
        await("no rule left on the second node", () -> !secondNodeResources().toJSONString().contains("kd.fi.GLService.post"));
    }

    @Test
    void degradeRuleIsAddedChangedDeletedAndABadIntervalRefused() throws Exception {
        String api = "/monitor/eye/armor/degrade";
        // Adds a degrade rule of grade 2 with count 3 and a 10-second time window.
        JSONObject rsp = post(api, Map.of("requestType", 0, "resource", "kd.hr.Payroll.calc", "grade", 2, "count", 3, "timeWindow", 10));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        JSONObject rule = rsp.getJSONArray("data").getJSONObject(0);
        assertEquals(10, DegradeRuleManager.getRules("kd.hr.Payroll.calc").get(0).getTimeWindow());
        // requestType 1 with no other field lists the rules, and only the one just added is there.
        assertEquals(1, post(api, Map.of("requestType", 1)).getJSONArray("data").size());

        // Reuses the row returned by the add, id included, as the body of a change.
        rule.put("requestType", 2);
        rule.put("timeWindow", 30);
        post(api, rule);
        assertEquals(30, DegradeRuleManager.getRules("kd.hr.Payroll.calc").get(0).getTimeWindow());

        // A statIntervalMs of 15 is refused with code -1, and the message names the statInterval
        // field.
        rule.put("statIntervalMs", 15);
        rsp = post(api, rule);
        assertEquals(-1, rsp.getIntValue("code"), rsp.toJSONString());
        assertTrue(rsp.getString("msg").contains("statInterval"), rsp.getString("msg"));

        post(api, Map.of("requestType", 3, "id", rule.getString("id")));
        assertTrue(DegradeRuleManager.getRules().isEmpty());
    }

    @Test
    void apiLinkListsTheGuardResourcesOfEveryNode() throws Exception {
        // Entering and leaving the resource once records a single pass, which the link page
        // reports as totalPass 1.
        SphU.entry("kd.bos.LinkProbe.ping").exit();
        JSONArray nodes = get("/monitor/eye/armor/getApiLinkData").getJSONArray("data");
        // This node plus the second node give at least two entries.
        assertTrue(nodes.size() >= 2, nodes.toJSONString());
        String all = nodes.toJSONString();
        assertTrue(all.contains("\"resource\":\"kd.bos.LinkProbe.ping\"") && all.contains("\"totalPass\":1"), all);
        for (int i = 0; i < nodes.size(); i++) {
            assertTrue(nodes.getJSONObject(i).containsKey("resources"), all);
        }
    }
}
