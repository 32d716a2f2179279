/*
 * Loads the JMX chart page and its script, then replays what the page does. It reads every series
 * in charts.json, builds one jolokia read request per series, and posts them as a single batch
 * through the proxy0 route, expecting status 200 for each result. A second test checks the
 * connection-pool chart list and the page variant driven by chartsReqParam.
 */
package kd.bos.eye.api.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * The JMX chart page (/eye/metric), its chart definitions (/goldeye/charts.json, /goldeye/connectcharts.json) and the
 * values it polls from jolokia (/goldeye/jmxapi/) through the proxy, as the page does.
 */
class MetricPageTest extends EyeTestBase {

    @Test
    void pageChartsFillFromJolokia() throws Exception {
        HttpResponse<String> page = call("GET", "/monitor/eye/metric?baseurl=" + baseUrl + "&title=JVM", null, null);
        // The page is expected with status 202.
        assertEquals(202, page.statusCode());
        // The jolokia URL goes URL-encoded into a proxy0 query string, with an encoded trailing
        // slash; the page must carry exactly this string.
        String jmxUrl = "proxy0?url=" + URLEncoder.encode(baseUrl + "/monitor/goldeye/jmxapi", StandardCharsets.UTF_8) + "%2F";
        assertTrue(page.body().contains("jmxUrl: \"" + jmxUrl + "\"") && page.body().contains("<title>JVM</title>"), page.body());
        assertTrue(call("GET", "/monitor/eye/metric/charts.js", null, null).body().contains("EYE_METRIC.chartJsonUrl"));

        JSONArray charts = get("/monitor/goldeye/charts.json").getJSONArray("charts");
        List<JSONObject> reads = new ArrayList<>();
        for (Object chart : charts) {
            for (Object s : ((JSONObject) chart).getJSONArray("series")) {
                JSONObject series = (JSONObject) s;
                JSONObject read = new JSONObject();
                read.put("type", "read");
                read.put("mbean", series.getString("mbean"));
                read.put("attribute", series.getString("attribute"));
                read.put("path", series.getString("path"));
                reads.add(read);
            }
        }
        // One read per series in one POST, so the response must hold as many entries as were sent.
        JSONArray values = JSON.parseArray(call("POST", "/monitor/eye/" + jmxUrl, JSON.toJSONString(reads), null).body());
        assertEquals(reads.size(), values.size());
        for (Object v : values) {
            assertEquals(200, ((JSONObject) v).getIntValue("status"), values.toJSONString());
        }
    }

    @Test
    void connectionPoolChartsAndNewPage() throws Exception {
        // The connection-pool chart definitions hold four charts.
        assertEquals(4, get("/monitor/goldeye/connectcharts.json").getJSONArray("charts").size());
        String page = call("GET", "/monitor/eye/metric?type=new&chartsReqParam=ip%3D127.0.0.1", null, null).body();
        // chartsReqParam arrives URL-decoded in a page variable, and the script builds its
        // jmxProxy URL from it.
        assertTrue(page.contains("\"jmxProxy\" + (chartsReqParam") && page.contains("var chartsReqParam = \"ip=127.0.0.1\""), page);
    }
}
