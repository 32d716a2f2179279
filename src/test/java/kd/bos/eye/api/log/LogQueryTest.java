/*
 * Seeds Elasticsearch once with eight log documents, across two apps, two levels and both today
 * and yesterday. The tests then check the eye's log endpoints against them: paged keyword search,
 * the datasource list built from monitor.es.config, slow-SQL filtering by cost and lookup by trace
 * id. Further tests cover the discard-count metric and a DEBUG log rule that must take effect in
 * logback. NOW is fixed when the class loads, so every seeded time and query window is relative to
 * one instant, and the expected counts depend on this fixed set of documents.
 */
package kd.bos.eye.api.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import kd.bos.eye.EyeTestBase;

/**
 * Log query, datasources, slow SQL, discard count, query by trace id and log rules, over a live Elasticsearch
 * holding log documents of two apps for today and yesterday.
 */
public class LogQueryTest extends EyeTestBase {
    /**
     * Appends a literal Z, which is correct only because NOW is taken in UTC.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final LocalDateTime NOW = LocalDateTime.now(ZoneOffset.UTC);
    private static String esUrl;

    @BeforeAll
    static void indexLogs() throws Exception {
        // startLogServers returns the Elasticsearch URL, which is kept for the datasource test.
        esUrl = startLogServers();
        // Two lines share trace id tr-1, one of them from yesterday; the two slow-SQL lines carry
        // the SlowLogger class and costs of 1500 and 200, on either side of the 1000 threshold
        // used later.
        index("appA", "ERROR", "quota exceeded on node1", NOW.minusDays(1), "tr-1", null, null);
        index("appA", "ERROR", "quota exceeded again", NOW.minusMinutes(10), "tr-1", null, null);
        index("appB", "ERROR", "remote quota exceeded", NOW.minusMinutes(5), null, null, null);
        index("appB", "ERROR", "connection refused", NOW.minusMinutes(4), null, null, null);
        index("appA", "INFO", "quota nearly exceeded", NOW.minusMinutes(3), null, null, null);
        index("appB", "INFO", "login of \"bob\" refused", NOW.minusMinutes(3), null, null, null);
        index("appA", "INFO", "select * from t_big", NOW.minusMinutes(2), null, "kd.bos.slowlog.SlowLogger", 1500);
        index("appB", "INFO", "select 1", NOW.minusMinutes(1), null, "kd.bos.slowlog.SlowLogger", 200);
    }

    /**
     * Builds a document shaped like the log pipeline's output and writes it to the index of its
     * own day, CLUSTER-log-yyyy-MM-dd, so yesterday's line lands in a different index from
     * today's. A null className falls back to kd.bos.test plus the app name, and traceId is nested
     * under logtags.
     */
    private static void index(String app, String level, String message, LocalDateTime time, String traceId, String className, Integer cost)
            throws Exception {
        JSONObject doc = new JSONObject();
        doc.put("@timestamp", UTC.format(time));
        doc.put("time", UTC.format(time));
        doc.put("appName", app);
        doc.put("level", level);
        doc.put("message", message);
        doc.put("className", className == null ? "kd.bos.test." + app : className);
        doc.put("cost", cost);
        JSONObject logtags = new JSONObject();
        logtags.put("traceId", traceId);
        doc.put("logtags", logtags);
        // the type Logstash writes into the log indices
        esIndex(CLUSTER + "-log-" + time.toLocalDate() + "/doc", doc.toJSONString());
    }

    /**
     * The window runs from two days back to one minute ahead, so it covers every seeded line,
     * yesterday's included.
     */
    private static List<String> lastTwoDays() {
        List<String> time = new ArrayList<>();
        time.add(UTC.format(NOW.minusDays(2)));
        time.add(UTC.format(NOW.plusMinutes(1)));
        return time;
    }

    /**
     * Keeps the rows in response order, so the assertions check ordering as well as content.
     */
    private static List<String> messages(JSONArray data) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            list.add(data.getJSONObject(i).getString("message"));
        }
        return list;
    }

    @Test
    void logQueryFindsLevelAndKeywordNewestFirstPaged() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("time", lastTwoDays());
        body.put("level", "ERROR");
        // the page sends the keyword as hex bytes (monitor.log.keyword.encrypt.enable, default true)
        body.put("keyword", "71,75,6f,74,61");
        // With size 2 the three ERROR matches split over two pages; total reports all three, while
        // data holds only the current page, newest first.
        body.put("size", 2);
        body.put("from", 0);
        JSONObject page1 = post("/monitor/eye/logQuery", body);
        assertEquals(0, page1.getIntValue("code"), page1.toJSONString());
        assertEquals(3, page1.getIntValue("total"));
        assertEquals(List.of("remote quota exceeded", "quota exceeded again"), messages(page1.getJSONArray("data")));
        // from is an offset, so 2 returns only the oldest match.
        body.put("from", 2);
        JSONObject page2 = post("/monitor/eye/logQuery", body);
        assertEquals(List.of("quota exceeded on node1"), messages(page2.getJSONArray("data")));

        body.put("level", "INFO");
        body.put("keyword", "22,62,6f,62,22");
        // from is reset because an offset of 2 would skip the single match.
        body.put("from", 0);
        // found, and shown HTML-escaped
        assertEquals(List.of("login of &quot;bob&quot; refused"), messages(post("/monitor/eye/logQuery", body).getJSONArray("data")));
    }

    @Test
    void logQueryWithoutTimeIsRefused() throws Exception {
        // A body without a time range is refused with code -1.
        JSONObject rsp = post("/monitor/eye/logQuery", Map.of("level", "ERROR"));
        assertEquals(-1, rsp.getIntValue("code"));
    }

    @Test
    void datasourcesComeFromMonitorEsConfig() throws Exception {
        // With monitor.es.config unset, the datasource list is empty.
        assertEquals(0, get("/monitor/eye/queryLogDatasource").getJSONObject("data").getJSONArray("datasource").size());
        // The configured entry appears with its name as the label and its number as the value,
        // followed by the ALL entry, which is also the default.
        System.setProperty("monitor.es.config", "[{\"url\":\"" + esUrl + "\",\"number\":\"1\",\"name\":\"main\"}]");
        try {
            JSONObject data = get("/monitor/eye/queryLogDatasource").getJSONObject("data");
            assertEquals("[{\"label\":\"main\",\"value\":\"1\"},{\"label\":\"ALL\",\"value\":\"AllDataSourceQuery\"}]",
                    data.getJSONArray("datasource").toJSONString());
            assertEquals("AllDataSourceQuery", data.getString("default"));
            assertTrue(data.getBooleanValue("logKeywordEncryptEnable"));
        } finally {
            // Cleared in finally so later tests see the property unset again.
            System.clearProperty("monitor.es.config");
        }
    }

    @Test
    void slowQueryListsSlowSqlOverTheCost() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("time", lastTwoDays());
        body.put("slowQuery", true);
        // Only SlowLogger lines pass, and only the one costing 1500 clears the 1000 threshold; the
        // 200 line is left out. The cost comes back as a string.
        body.put("cost", 1000);
        body.put("keyword", "");
        body.put("size", 50);
        JSONObject rsp = post("/monitor/eye/slowQuery", body);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        JSONArray data = rsp.getJSONArray("data");
        assertEquals(List.of("select * from t_big"), messages(data));
        assertEquals("1500", data.getJSONObject(0).getString("cost"));
    }

    @Test
    void queryByTraceIdFindsItsLines() throws Exception {
        JSONObject rsp = get("/cbs/api/log/querylogbytrace?traceId=tr-1");
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        // Both tr-1 lines come back newest first, even though they sit in two different daily
        // indices.
        assertEquals(List.of("quota exceeded again", "quota exceeded on node1"), messages(rsp.getJSONArray("data")));
    }

    @Test
    void queryByTraceIdFindsTheEyesOwnLogOfARequest() throws Exception {
        // the rule list with a wrong start date logs an ERROR and answers the trace id of its request
        String msg = post("/monitor/eye/log/ruleConfig", Map.of("requestType", 0, "startDate", "bad")).getString("msg");
        // The trace id is the text after "traceId is " in the refusal message.
        String traceId = msg.substring(msg.indexOf("traceId is ") + "traceId is ".length());
        // Polled because the eye's own log line reaches Elasticsearch only after passing through
        // the log chain; the single line found must equal the message returned.
        await("the request's own log line by its trace id", () -> messages(get("/cbs/api/log/querylogbytrace?traceId=" + traceId)
                .getJSONArray("data")).equals(List.of(msg)));
    }

    @Test
    void logDiscardCountShowsInstancesAndMetrics() throws Exception {
        JSONObject doc = new JSONObject();
        // A JMX metric document one minute old, written to today's jmx index.
        doc.put("timestamp", System.currentTimeMillis() - 60_000);
        doc.put("ip", "127.0.0.1");
        doc.put("appName", "appA");
        doc.put("metric", "logDiscardCount");
        doc.put("data", Map.of("count", 5));
        esIndex(CLUSTER + "-jmx-" + NOW.toLocalDate() + "/doc", doc.toJSONString());
        // init=true returns the instance list but no metricsData.
        JSONObject init = post("/monitor/eye/logDiscardCount", Map.of("init", true));
        assertEquals(0, init.getIntValue("code"), init.toJSONString());
        assertFalse(init.getJSONObject("data").getJSONArray("instanceList").isEmpty());
        assertFalse(init.getJSONObject("data").containsKey("metricsData"));

        // Metric keys take the form ip-metric, and the series under that key carries the count of
        // 5 that was written.
        JSONObject rsp = post("/monitor/eye/logDiscardCount", Map.of("init", false, "metrics", List.of("127.0.0.1-logDiscardCount")));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        assertEquals(5, rsp.getJSONObject("data").getJSONObject("metricsData").getJSONArray("127.0.0.1-logDiscardCount")
                .getJSONObject(0).getIntValue("count"));
    }

    @Test
    void debugRuleChangesTheLoggerLevelAndIsReadBack() throws Exception {
        String probe = "kd.bos.eye.api.log.RuleProbe";
        ((Logger) LoggerFactory.getLogger(probe)).setLevel(Level.WARN);
        assertFalse(LoggerFactory.getLogger(probe).isDebugEnabled());

        // Uses local time one minute in the past, so the rule is already inside its window and is
        // listed as executing.
        String start = LocalDateTime.now().minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> rule = new HashMap<>();
        rule.put("levelStr", "DEBUG");
        rule.put("className", probe);
        rule.put("effectiveDate", start);
        rule.put("effectiveDuration", "30");
        Map<String, Object> body = new HashMap<>();
        body.put("requestType", 1);
        body.put("ruleName", "probe-debug");
        // The rule itself travels as a JSON string inside the request body.
        body.put("ruleValueJson", JSON.toJSONString(rule));
        body.put("effectiveDate", start);
        body.put("effectiveDuration", "30");
        JSONObject rsp = post("/monitor/eye/log/ruleConfig", body);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());

        // requestType 0 lists the rules, filtered here by searchKey.
        JSONArray rules = post("/monitor/eye/log/ruleConfig", Map.of("requestType", 0, "searchKey", "probe"))
                .getJSONObject("data").getJSONArray("logRuleVoList");
        assertEquals(1, rules.size());
        assertEquals("executing", rules.getJSONObject(0).getString("executeStatus"));
        assertEquals("DEBUG", JSON.parseObject(rules.getJSONObject(0).getString("ruleValueJson")).getString("levelStr"));
        // Awaited, since the test does not assume the level is applied before the save call
        // returns.
        await("DEBUG on " + probe, () -> LoggerFactory.getLogger(probe).isDebugEnabled());
    }
}
