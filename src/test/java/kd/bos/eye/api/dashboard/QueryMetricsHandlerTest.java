/*
 * Tests the dashboard metric routes over metric documents written straight into Elasticsearch
 * before any test runs. Two instances are indexed. app1-01 has two samples 59 seconds apart, and
 * app2-01 has one recent sample. Each test queries one metric handler by name over the last ten
 * minutes and checks the value it derives from those samples. The online-session test also seeds
 * the distributed cache and waits for the elected collector to register its gauges.
 */
package kd.bos.eye.api.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.eye.EyeTestBase;
import kd.bos.metric.MetricSystem;

/**
 * The widget metrics (/eye/dashboard/metrics, /eye/dashboard/queryMetrics) over metric documents of two instances
 * in the ES index <cluster>-metrics-yyyy-MM-dd.
 */
public class QueryMetricsHandlerTest extends EyeTestBase {

    private static final String API = "/monitor/eye/dashboard/";

    /**
     * Runs once per class, so every test reads the same three documents.
     */
    @BeforeAll
    static void indexMetrics() throws Exception {
        // Timestamps are relative to now, so both samples fall inside the ten-minute window that
        // query uses.
        long now = System.currentTimeMillis();
        // LocalDate.toString gives yyyy-MM-dd, matching the daily index name the handlers read.
        String index = CLUSTER + "-metrics-" + LocalDate.now();
        // app1: 3 full GCs taking 300 ms, healthy; app2: no full GC, overloaded
        esIndex(index, "{\"timestamp\":" + (now - 60_000) + ",\"appName\":\"app1\",\"instanceId\":\"app1-01\",\"ip\":\"10.0.0.1\","
                + "\"kd.metrics.jvm.gc.PS-MarkSweep.count\":2,\"kd.metrics.jvm.gc.PS-MarkSweep.time\":100}",
                "{\"timestamp\":" + (now - 1_000) + ",\"appName\":\"app1\",\"instanceId\":\"app1-01\",\"ip\":\"10.0.0.1\","
                + "\"kd.metrics.jvm.gc.PS-MarkSweep.count\":5,\"kd.metrics.jvm.gc.PS-MarkSweep.time\":400,"
                + "\"kd.metrics.jvm.system.cpuLoadAvg.mean\":30.0,\"kd.metrics.mservice.nodehealth\":10,\"kd.metrics.jvm.memory.heap.used\":123456789}",
                "{\"timestamp\":" + (now - 1_000) + ",\"appName\":\"app2\",\"instanceId\":\"app2-01\",\"ip\":\"10.0.0.2\","
                + "\"kd.metrics.jvm.gc.PS-MarkSweep.count\":1,\"kd.metrics.jvm.gc.PS-MarkSweep.time\":50,"
                + "\"kd.metrics.jvm.system.cpuLoadAvg.mean\":50.0,\"kd.metrics.mservice.nodehealth\":100}");
    }

    /**
     * Posts a query for one metric handler with its extension parameters, fails unless code is 0,
     * and returns the data object.
     */
    private static JSONObject query(String metrics, Map<String, Object> params) throws Exception {
        // The route takes start and end as UTC ISO timestamps with milliseconds, so the formatter
        // is pinned to UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The window runs from ten minutes ago to now.
        JSONObject rsp = post(API + "queryMetrics", Map.of("metrics", metrics, "extensionParameter", params,
                "startTime", utc.format(Date.from(Instant.now().minusSeconds(600))), "endTime", utc.format(new Date())));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        return rsp.getJSONObject("data");
    }

    @Test
    void catalogueListsEveryMetric() throws Exception {
        JSONObject rsp = get(API + "metrics");
        // The catalogue has sixteen metric handlers, ServiceHealthHandler among them.
        assertEquals(16, rsp.getJSONArray("data").size(), rsp.toJSONString());
        assertTrue(rsp.toJSONString().contains("\"metrics\":\"ServiceHealthHandler\""));
    }

    @Test
    void unknownMetricIsRefused() throws Exception {
        // A name not in the catalogue is refused with code -1, even without a time window.
        JSONObject rsp = post(API + "queryMetrics", Map.of("metrics", "NoSuchMetrics"));
        assertEquals(-1, rsp.getIntValue("code"), rsp.toJSONString());
    }

    @Test
    void cpuAverageLoadOfTheLast30Seconds() throws Exception {
        JSONObject data = query("CPUAvgLoadMetricsHandler", Map.of());
        // Only the two recent samples carry a CPU load, so the average is (30.0 + 50.0) / 2 = 40.
        assertEquals("40", data.getString("text"), data.toJSONString());
        // The unit text holds a 2, matching the two instances averaged.
        assertTrue(data.getString("unit").contains("2"), data.toJSONString());
        // Filtering on instance app1-01 leaves only its own load of 30.
        assertEquals("30", query("CPUAvgLoadMetricsHandler", Map.of("instanceId", "app1-01")).getString("text"));
    }

    @Test
    void fullGcCountAndAverageDurationPerInstance() throws Exception {
        // The table has one row per instance, so there are two rows.
        JSONObject yData = query("MemoryFullGCHandler", Map.of()).getJSONObject("yData");
        assertEquals(2, yData.size(), yData.toJSONString());
        String rows = yData.toJSONString();
        // app1-01: the count goes from 2 to 5, so 3 full GCs. Time goes from 100 to 400, so 300
        // ms, or an average of 300 / 3 = 100 ms.
        assertTrue(rows.contains("'>3</span>") && rows.contains(">100 "), rows);
        // app2-01 has a single sample, so its count difference is 0.
        assertTrue(rows.contains("'>0</span>"), rows);
    }

    @Test
    void instanceSeriesOfAValueInBytes() throws Exception {
        JSONObject data = query("InstanceMetricsHandler", Map.of("instanceId", "app1-01", "queryMetrics", "kd.metrics.jvm.memory.heap.used",
                "valueType", "int", "unit", "MB", "legend", "heap", "unitExp", "/1024/1024"));
        // unitExp divides the heap bytes: 123456789 / 1024 / 1024 ≈ 117.7 MB. With valueType int
        // it shows as 118 under the legend heap.
        assertEquals("[118]", data.getJSONObject("yData").getString("heap"), data.toJSONString());
    }

    @Test
    void serviceHealthPerInstance() throws Exception {
        // With no filter, both instances have a health row.
        String rows = query("ServiceHealthHandler", Map.of()).getJSONObject("yData").toJSONString();
        assertTrue(rows.contains("app1-01") && rows.contains("app2-01"), rows);
        // The appName filter leaves the single app2-01 row. Its nodehealth of 100 is rendered in
        // red.
        JSONObject row = query("ServiceHealthHandler", Map.of("appName", "app2")).getJSONObject("yData");
        assertEquals(1, row.size(), row.toJSONString());
        assertTrue(row.toJSONString().contains("color:red"), row.toJSONString());
    }

    @Test
    void onlineSessionsFromTheCacheAndTheElectedCollector() throws Exception {
        // The online counts are read from the customRegion cache, where each key ends with a
        // client kind and the account acc1.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        // Entries live 600 seconds, long enough for the query and the gauge poll.
        cache.put("svc:login:onlineUserNum:web_acc1", "3", 600);
        cache.put("svc:login:onlineUserNum:mobile_acc1", "2", 600);
        cache.put("svc:login:onlineUserNum:any_acc1", "5", 600);
        // dc.accounts names acc1 as an account to count. It is cleared in the finally block so
        // other tests are not affected.
        System.setProperty("dc.accounts", "t1:acc1");
        try {
            String text = query("OnlineSessionMetricsHandler", Map.of()).getString("text");
            // The table shows the three counts 5, 3 and 2 in bold cells.
            assertTrue(text.contains("bold'>5</td>") && text.contains("bold'>3</td>") && text.contains("bold'>2</td>"), text);
            // the only node is elected master and registers the online-session gauges
            await("the online-session gauges", () -> MetricSystem.getMetricRegistry().getGauges().containsKey("kd.metrics.onlineSession.total"));
            // The total gauge reads 5, the value stored under the any key.
            assertEquals(5, MetricSystem.getMetricRegistry().getGauges().get("kd.metrics.onlineSession.total").getValue());
        } finally {
            System.clearProperty("dc.accounts");
        }
    }
}
