/*
 * Starts Prometheus scraping this program every second with the admin's Basic credentials and
 * points monitor.prometheus.url at it. The dictionaries are checked first, then a queryMetrics
 * range query, which is retried because data only appears after the first scrapes. The setting is
 * removed and Prometheus closed after all tests.
 */
package kd.bos.eye.api.unifiedmetrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.stubs.PrometheusLauncher;

/**
 * Unified metrics: the dictionaries, and PromQL queries against a real Prometheus (Debian package) that scrapes this
 * program's /monitor/eye/prometheusmetrics every second.
 */
class UnifiedMetricsTest extends EyeTestBase {

    private static PrometheusLauncher prometheus;

    @BeforeAll
    static void startPrometheus() throws Exception {
        int promPort;
        // Binding and closing a socket on port 0 yields a free port for Prometheus to listen on.
        try (ServerSocket s = new ServerSocket(0)) {
            promPort = s.getLocalPort();
        }
        prometheus = new PrometheusLauncher("127.0.0.1:" + port, INIT_USER, INIT_PASSWORD, promPort, "1s");
        System.setProperty("monitor.prometheus.url", prometheus.getUrl());
    }

    @AfterAll
    static void stopPrometheus() throws Exception {
        // Cleared before closing so no later test queries a stopped server.
        System.clearProperty("monitor.prometheus.url");
        prometheus.close();
    }

    @Test
    void dictionaries() throws Exception {
        JSONArray graphs = get("/monitor/eye/unifiedmetrics/graphDictionary").getJSONArray("data");
        assertTrue(graphs.toJSONString().contains("\"graphName\":\"line\""), graphs.toJSONString());

        JSONArray tags = get("/monitor/eye/unifiedmetrics/metaMetrics?graph=top").getJSONArray("data");
        assertEquals("jvm", tags.getJSONObject(0).getString("name"), tags.toJSONString());
        assertTrue(tags.toJSONString().contains("\"item\":\"kd_metrics_jvm_memory_heap_used\""), tags.toJSONString());

        JSONObject info = get("/monitor/eye/unifiedmetrics/metaMetricInfo?metric=kd_metrics_jvm_memory_heap_used").getJSONObject("data");
        assertEquals("B", info.getString("unit"), info.toJSONString());
        // The second unit conversion for heap used goes to MB.
        assertEquals("MB", info.getJSONArray("transformUnit").getJSONObject(1).getString("to"), info.toJSONString());
    }

    @Test
    void queryReturnsSeriesComputedFromTheScrapes() throws Exception {
        Map<String, Object> metric = Map.of("id", "m1", "metric", "kd_metrics_jvm_memory_heap_used", "func", "max", "valueType", "range",
                "sourceUnit", "B", "targetUnit", "MB", "params", Map.of("ip", "127.0.0.1"), "group", "ip");
        JSONObject data = null;
        // Up to 60 tries 500 ms apart, about 30 seconds, each over the last 60 seconds at a 2 s
        // step, stopping once xData is not empty; if it stays empty the assertions below fail with
        // data shown.
        for (int i = 0; i < 60; i++) {
            long now = System.currentTimeMillis() / 1000;
            JSONObject rsp = post("/monitor/eye/unifiedmetrics/queryMetrics", Map.of("start", now - 60, "end", now, "step", "2s", "metrics", List.of(metric)));
            assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
            data = rsp.getJSONObject("data");
            if (!data.getJSONArray("xData").isEmpty()) {
                break;
            }
            Thread.sleep(500);
        }
        // Legend is the metric's display name with target unit, then the group label.
        String legend = "堆内存已用(MB){IP=127.0.0.1}";
        assertEquals(List.of(legend), data.getJSONArray("legend"), data.toJSONString());
        assertEquals("m1", data.getJSONObject("legendMap").getString(legend));
        JSONArray values = data.getJSONObject("yData").getJSONArray(legend);
        assertEquals(data.getJSONArray("xData").size(), values.size());
        double mb = Double.parseDouble(values.getString(values.size() - 1));
        // The last value in MB must lie between 1 and the max heap in MB; for example a
        // 4294967296-byte max gives 4294967296 / 1048576 = 4096.
        assertTrue(mb > 1 && mb < Runtime.getRuntime().maxMemory() / 1048576.0, data.toJSONString());
    }
}
