/*
 * Starts a CPU-burning thread and asks the eye for a 10-second CPU flame graph of this JVM. It
 * polls the list until the task leaves Running, then views the HTML result and deletes it. The
 * other tests send add and delete requests that must be refused, and save the config both within
 * and outside its bounds. The volatile flag burning ties the burner thread's lifetime to the main
 * test.
 */
package kd.bos.eye.api.flamegraphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * Flame graphs of this node (async-profiler), kept in the monitor DB: take, list, view, delete; refused requests; config.
 */
class FlameGraphTest extends EyeTestBase {

    /**
     * Returns the list entry whose id matches, or null once the entry is gone, which the delete
     * check relies on.
     */
    private static JSONObject find(String id) throws Exception {
        JSONArray list = post("/monitor/goldeye/flame/graph/list", Map.of()).getJSONObject("data").getJSONArray("flameGraphVOList");
        for (Object o : list) {
            if (id.equals(((JSONObject) o).getString("id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * Written by the test thread and read in the burner's loop; volatile makes the loop see the
     * change to false and end.
     */
    private static volatile boolean burning;

    /** CPU work of this JVM (the eye runs in it) that the profile must show, in a method of a localized name too */
    private static double burnCpuForFlameGraph() {
        return 火焰图负载();
    }

    /**
     * Spins until burning is cleared, so the profile shows this frame under its own name.
     */
    private static double 火焰图负载() {
        double x = 0;
        while (burning) {
            x += Math.sqrt(x + 1);
        }
        return x;
    }

    @Test
    void cpuFlameGraphIsTakenListedViewedAndDeleted() throws Exception {
        burning = true;
        // Thread takes a Runnable, so the double returned through the method reference is ignored.
        Thread burner = new Thread(FlameGraphTest::burnCpuForFlameGraph);
        burner.start();
        JSONObject add = post("/monitor/goldeye/flame/graph/add", Map.of("event", "cpu", "sampleTimeSeconds", "10", "remark", "test"));
        assertEquals(0, add.getIntValue("code"), add.toJSONString());
        JSONObject list = post("/monitor/goldeye/flame/graph/list", Map.of()).getJSONObject("data");
        assertEquals(true, list.getBoolean("isOSSupport"), list.toJSONString());
        JSONObject task = list.getJSONArray("flameGraphVOList").getJSONObject(0);
        String id = task.getString("id");
        // The new task is the first list entry and is still Running right after the add.
        assertEquals("Running", task.getString("taskStatus"), list.toJSONString());

        JSONObject again = post("/monitor/goldeye/flame/graph/add", Map.of("event", "cpu", "sampleTimeSeconds", "10"));
        // A second add while a task is Running is refused with code -1.
        assertEquals(-1, again.getIntValue("code"), again.toJSONString());

        // Polls once a second for at most 60 seconds, well beyond the 10-second sample, refreshing
        // the task each time.
        for (int i = 0; i < 60 && "Running".equals(task.getString("taskStatus")); i++) {
            Thread.sleep(1000);
            task = find(id);
        }
        burning = false;
        assertEquals("OK", task.getString("taskStatus"), task.toJSONString());
        HttpResponse<String> view = call("GET", "/monitor/goldeye/flame/graph/view?id=" + id, null, null);
        assertEquals(202, view.statusCode());
        // The page must name both burner frames, showing that samples came from that thread and
        // that the non-ASCII method name survives in the HTML.
        assertTrue(view.body().startsWith("<!DOCTYPE html>") && view.body().contains("burnCpuForFlameGraph"), view.body());
        assertTrue(view.body().contains("火焰图负载"), view.body());

        assertEquals(0, get("/monitor/goldeye/flame/graph/delete?id=" + id).getIntValue("code"));
        assertEquals(null, find(id));
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        // A 5-second sample and the event heap are both refused, as is deleting id 1.
        JSONObject shortSample = get("/monitor/goldeye/flame/graph/add?event=cpu&sampleTimeSeconds=5");
        assertEquals(-1, shortSample.getIntValue("code"));
        assertEquals("采样时长非法输入，请检查", shortSample.getString("msg"));
        JSONObject badEvent = get("/monitor/goldeye/flame/graph/add?event=heap&sampleTimeSeconds=10");
        assertEquals("非法请求，已拦截", badEvent.getString("msg"));
        assertEquals(-1, get("/monitor/goldeye/flame/graph/delete?id=1").getIntValue("code"));
    }

    @Test
    void configIsSavedWithinItsBounds() throws Exception {
        // maxStoreDays 3 is refused, while 10 is accepted with the same sample maximum of 60.
        JSONObject bad = post("/monitor/goldeye/flame/config/saveConfig", Map.of("maxStoreDays", "3", "maxSampleTimeSeconds", "60"));
        assertEquals(-1, bad.getIntValue("code"), bad.toJSONString());
        assertEquals(0, post("/monitor/goldeye/flame/config/saveConfig", Map.of("maxStoreDays", "10", "maxSampleTimeSeconds", "60")).getIntValue("code"));
        JSONObject config = get("/monitor/goldeye/flame/config/getConfig").getJSONObject("data").getJSONObject("flameConfigVO");
        assertEquals("10", config.getString("maxStoreDays"));
        assertEquals("60", config.getString("maxSampleTimeSeconds"));
        assertFalse(get("/monitor/goldeye/flame/config/nothing").isEmpty());
    }
}
