/*
 * Starts a second eye node once, then asks the first node for real-time JMX values and for the
 * Prometheus text. Each answer must cover both IPs.
 */
package kd.bos.eye.api.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.api.config.SecondEyeNode;

/**
 * The metric views of every node: /eye/metrics (JMX values, the other node's through its /monitor/eye/metrics) and
 * /eye/prometheus, with a second eye process on 127.0.0.2 found through the node registry.
 */
class ClusterMetricsTest extends EyeTestBase {

    @BeforeAll
    static void startSecondNode() throws Exception {
        SecondEyeNode.start();
    }

    @Test
    void realtimeJmxValuesOfBothNodes() throws Exception {
        // Metric keys have the form <ip>-<metric>, and history and init are false for a real-time
        // read.
        JSONObject rsp = post("/monitor/eye/metrics", Map.of("history", false, "init", false,
                "metrics", List.of("127.0.0.1-heapMemory", "127.0.0.2-heapMemory", "127.0.0.1-class", "127.0.0.2-class")));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        JSONObject data = rsp.getJSONObject("data");
        for (String ip : List.of("127.0.0.1", "127.0.0.2")) {
            JSONObject heap = data.getJSONObject(ip + "-heapMemory");
            // Heap used must be positive and not exceed max, and each node must report more than
            // 1000 for the class metric.
            assertTrue(heap.getLongValue("used") > 0 && heap.getLongValue("max") >= heap.getLongValue("used"), rsp.toJSONString());
            assertTrue(data.getJSONObject(ip + "-class").getIntValue("value") > 1000, rsp.toJSONString());
        }
    }

    @Test
    void prometheusTextOfBothNodes() throws Exception {
        // The Prometheus route is fetched anonymously with the initial user's credentials, and
        // each node's samples carry its ip label.
        String text = anonymous("/monitor/eye/prometheus", INIT_USER, INIT_PASSWORD).body();
        assertTrue(text.contains("ip=\"127.0.0.1\"") && text.contains("ip=\"127.0.0.2\""), text);
    }
}
