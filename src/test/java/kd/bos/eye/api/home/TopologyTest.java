/*
 * Indexes three calls from appA into an invoke index and checks the topology and topology-analysis
 * routes, first with their switches off and then on. Each test first switches topology and
 * API-call monitoring off and then turns on only what it needs, so results do not depend on test
 * order. The shared time range is built once around the indexed calls.
 */
package kd.bos.eye.api.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * Home page topology and topology analysis, computed from call documents indexed in Elasticsearch, behind their switches.
 */
class TopologyTest extends EyeTestBase {

    /**
     * Query string of start and end, one minute either side of the calls' timestamp, formatted as
     * local date-time and URL-encoded.
     */
    private static String range;

    @BeforeAll
    static void indexCalls() throws Exception {
        // two days back, apart from the calls other tests index
        long now = System.currentTimeMillis() - 2 * 86400_000L;
        // appA calls the service appB (type cloud, 120000 µs, so 120 ms), a redis node and a
        // database given by a JDBC-style URL.
        esIndex(CLUSTER + "-invoke-t", invoke(now, "appB", "appB-1", "cloud", "kd.bos.svc.BillService.save", 120000),
                invoke(now, "redis:10.0.0.5:6379", "redis", "redis", "GET", 3000),
                invoke(now, "postgresql://dbhost/bosdb?sslmode=disable", "db", "db", "select", 2000));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        range = "start=" + URLEncoder.encode(format.format(now - 60_000), StandardCharsets.UTF_8)
                + "&end=" + URLEncoder.encode(format.format(now + 60_000), StandardCharsets.UTF_8);
    }

    /**
     * All calls share source appA, instance appA-1, apiType rpc, error false and trace t1; only
     * the target, type, api and duration vary.
     */
    private static String invoke(long time, String target, String targetInstance, String type, String api, long micros) {
        return "{\"timestamp\":" + time + ",\"source\":\"appA\",\"sourceInstance\":\"appA-1\",\"target\":\"" + target
                + "\",\"targetInstance\":\"" + targetInstance + "\",\"type\":\"" + type + "\",\"apiName\":\"" + api
                + "\",\"apiType\":\"rpc\",\"durationMicros\":" + micros + ",\"error\":false,\"traceId\":\"t1\"}";
    }

    @BeforeEach
    void switchesOff() throws Exception {
        post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govTopologyEnable", "false", "govApiCallEnable", "false"));
    }

    @Test
    void topologyFollowsItsSwitchAndShowsCalledServicesAndComponents() throws Exception {
        // With the topology switch off, both routes answer enable false instead of data.
        assertEquals("false", get("/monitor/eye/topology?" + range).getJSONObject("data").getString("enable"));
        assertEquals("false", get("/monitor/eye/topoAnalyse?" + range).getJSONObject("data").getString("enable"));
        post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govTopologyEnable", "true"));

        JSONObject topology = get("/monitor/eye/topology?" + range).getJSONObject("data");
        assertEquals("appA", topology.getJSONArray("rootNode").getJSONObject(0).getString("name"), topology.toJSONString());
        String children = topology.getJSONArray("childrenNode").toJSONString();
        // The redis node is labelled with the host:port after the redis: prefix, and the database
        // with its name bosdb taken from the URL.
        assertTrue(children.contains("\"name\":\"appB\"") && children.contains("\"label\":\"10.0.0.5:6379\""), children);
        assertTrue(children.contains("\"label\":\"bosdb\""), children);

        JSONObject services = get("/monitor/eye/topoAnalyse?" + range).getJSONObject("data");
        // The default analysis shows the one service link from appA to appB, and asking for type
        // redis puts the redis node second in the node list.
        assertEquals(1, services.getJSONArray("links").size(), services.toJSONString());
        assertEquals("5", services.getString("threshold_yellow"));
        JSONObject redis = get("/monitor/eye/topoAnalyse?type=redis&" + range).getJSONObject("data");
        assertEquals("redis", redis.getJSONArray("nodes").getJSONObject(1).getString("type"), redis.toJSONString());

        JSONArray instances = get("/monitor/eye/serviceInstance/topology?" + range).getJSONArray("data");
        assertEquals("appA-1", instances.getJSONObject(0).getString("sourceInstance"), instances.toJSONString());
        // A start that is not a date-time makes the instance route fail with code -1.
        assertEquals(-1, get("/monitor/eye/serviceInstance/topology?start=yesterday").getIntValue("code"));
    }

    @Test
    void callDetailsNeedApiMonitoring() throws Exception {
        String query = "source=appA&target=appB&" + range;
        // Until API-call monitoring is on, the API query fails and the slow-call query answers
        // enable false.
        assertEquals(-1, get("/monitor/eye/topoAnalyse/queryApi?" + query).getIntValue("code"));
        assertEquals("false", get("/monitor/eye/topoAnalyse/queryInvokeDetail?topLine=5&usedTime=0&" + query)
                .getJSONObject("data").getString("enable"));
        post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govApiCallEnable", "true"));

        JSONArray apis = get("/monitor/eye/topoAnalyse/queryApi?" + query).getJSONArray("data");
        assertEquals("kd.bos.svc.BillService.save", apis.getJSONObject(0).getString("apiName"), apis.toJSONString());
        // With usedTime 0 the single 120 ms call to appB is listed; with usedTime 1 none is.
        JSONArray slow = get("/monitor/eye/topoAnalyse/queryInvokeDetail?topLine=5&usedTime=0&" + query).getJSONArray("data");
        assertEquals(1, slow.size(), slow.toJSONString());
        assertTrue(get("/monitor/eye/topoAnalyse/queryInvokeDetail?topLine=5&usedTime=1&" + query).getJSONArray("data").isEmpty());
    }
}
