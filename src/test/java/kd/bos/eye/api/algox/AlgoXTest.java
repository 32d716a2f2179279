package kd.bos.eye.api.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import servers.FlinkJobManagerStandIn;

/**
 * AlgoX: the page, the Flink REST proxy and the node check against the Flink JobManager stand-in.
 */
class AlgoXTest extends EyeTestBase {

    @BeforeAll
    static void startFlink() throws Exception {
        // The superclass @BeforeAll runs first, so this URL is set after the node has started.
        System.setProperty("monitor.algox.flink.rest.url", FlinkJobManagerStandIn.start(0));
    }

    @Test
    void pageAndProxyAnswerThroughFlink() throws Exception {
        HttpResponse<String> page = call("GET", "/monitor/eye/algox/", null, null);
        assertTrue(page.body().contains("goldeye/algoxfp/"), page.body());
        HttpResponse<String> overview = call("GET", "/monitor/goldeye/algoxfp/overview", null, null);
        assertEquals(200, overview.statusCode());
        assertEquals(1, JSON.parseObject(overview.body()).getIntValue("taskmanagers"));
        assertTrue(JSON.parseObject(call("GET", "/monitor/goldeye/algoxfp/jobs/overview", null, null).body()).containsKey("jobs"));
        // An unknown Flink path comes through the proxy as 404.
        assertEquals(404, call("GET", "/monitor/goldeye/algoxfp/no-such", null, null).statusCode());
    }

    @Test
    void nodeCheckTellsWhetherFlinkIsReachable() throws Exception {
        JSONObject data = get("/monitor/goldeye/algoXNodeCheck").getJSONObject("data");
        assertTrue(data.getBooleanValue("available"), data.toJSONString());
        assertEquals(1, data.getIntValue("taskmanagers"));
        // Flink is stopped to make it unreachable. The finally block starts it again on a new port
        // and resets the URL, so later tests reach Flink.
        FlinkJobManagerStandIn.stop();
        try {
            assertFalse(get("/monitor/goldeye/algoXNodeCheck").getJSONObject("data").getBooleanValue("available"));
        } finally {
            System.setProperty("monitor.algox.flink.rest.url", FlinkJobManagerStandIn.start(0));
        }
    }
}
