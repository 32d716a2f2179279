/*
 * Starts a Zipkin server, points the program at it, stores one two-span trace, then checks the v1
 * API and the Zipkin UI served under /monitor/eye/tc and the /monitor/eye/trace/v2 route with
 * tracing off and on. The trace is stored once for all tests, and body fails any GET that does not
 * answer below 300.
 */
package kd.bos.eye.api.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import servers.ZipkinLauncher;

/**
 * Trace pages and API against a real Zipkin server holding one trace (two spans) of the service "trace-test-app".
 */
class TraceTest extends EyeTestBase {

    /**
     * Used as trace id, as the root span's id and as the child span's parentId.
     */
    private static final String TRACE_ID = "463ac35c9f6413ad";

    @BeforeAll
    static void storeTrace() throws Exception {
        String zipkin = ZipkinLauncher.start(0);
        System.setProperty("monitor.trace.zipkin.url", zipkin);
        // Zipkin v2 timestamps are microseconds; the child starts 100 µs later and lasts 500 µs,
        // inside the root's 2000 µs.
        long now = System.currentTimeMillis() * 1000;
        String spans = "[{\"traceId\":\"" + TRACE_ID + "\",\"id\":\"" + TRACE_ID + "\",\"name\":\"get /api\",\"timestamp\":" + now
                + ",\"duration\":2000,\"kind\":\"SERVER\",\"localEndpoint\":{\"serviceName\":\"trace-test-app\",\"ipv4\":\"127.0.0.1\"}},"
                + "{\"traceId\":\"" + TRACE_ID + "\",\"parentId\":\"" + TRACE_ID + "\",\"id\":\"72485a3953bb6124\",\"name\":\"select\",\"timestamp\":"
                + (now + 100) + ",\"duration\":500,\"kind\":\"CLIENT\",\"localEndpoint\":{\"serviceName\":\"trace-test-app\",\"ipv4\":\"127.0.0.1\"}}]";
        // Zipkin answers 202 once it accepts the spans.
        HttpResponse<String> rsp = call("POST", zipkin + "/api/v2/spans", spans, Map.of("Content-Type", "application/json"));
        assertEquals(202, rsp.statusCode(), rsp.body());
    }

    private static String body(String path) throws Exception {
        HttpResponse<String> rsp = call("GET", path, null, null);
        assertTrue(rsp.statusCode() < 300, path + ": " + rsp.statusCode());
        return rsp.body();
    }

    @Test
    void traceIsListedByServiceAndShownByIdThroughTheV1Api() throws Exception {
        String api = "/monitor/eye/tc/api/v1/";
        assertTrue(JSON.parseArray(body(api + "services")).contains("trace-test-app"));
        assertTrue(JSON.parseArray(body(api + "spans?serviceName=trace-test-app")).contains("select"));
        JSONArray traces = JSON.parseArray(body(api + "traces?serviceName=trace-test-app&limit=10"));
        // Exactly one trace for the service; each trace is an array of spans, so the traceId is
        // read from its first span.
        assertEquals(1, traces.size());
        assertEquals(TRACE_ID, traces.getJSONArray(0).getJSONObject(0).getString("traceId"));
        assertEquals(2, JSON.parseArray(body(api + "trace/" + TRACE_ID)).size());
        // An id that was never stored answers 404.
        assertEquals(404, call("GET", api + "trace/1111111111111111", null, null).statusCode());
    }

    @Test
    void zipkinUiIsServedUnderTc() throws Exception {
        for (String page : new String[] {"/monitor/eye/tc/", "/monitor/eye/tc/traces/" + TRACE_ID}) {
            String index = body(page);
            // The base href makes relative asset paths resolve under /monitor/eye/tc/, also on the
            // deep trace page.
            assertTrue(index.contains("<base href=\"/monitor/eye/tc/\">"), index);
            // The script name is taken from the page and fetched; a size above 100000 characters
            // rules out a short error page.
            Matcher script = Pattern.compile("src=\"(app-[^\"]+\\.js)\"").matcher(index);
            assertTrue(script.find());
            assertTrue(body("/monitor/eye/tc/" + script.group(1)).length() > 100_000);
        }
        assertTrue(JSON.parseObject(body("/monitor/eye/tc/config.json")).getBooleanValue("searchEnabled"));
    }

    @Test
    void traceV2GivesTheSpansOfOneTraceWhenTracingIsOn() throws Exception {
        System.clearProperty("gov.trace.enable");
        // With the property cleared, v2 answers enable "false" instead of spans.
        assertEquals("false", get("/monitor/eye/trace/v2?traceId=" + TRACE_ID).getJSONObject("data").getString("enable"));
        System.setProperty("gov.trace.enable", "true");
        try {
            JSONObject rsp = get("/monitor/eye/trace/v2?traceId=" + TRACE_ID);
            assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
            assertEquals(2, rsp.getJSONArray("data").size());
            // An unknown trace id gives code -1.
            assertEquals(-1, get("/monitor/eye/trace/v2?traceId=1111111111111111").getIntValue("code"));
        } finally {
            // Cleared in finally so later tests run with tracing off.
            System.clearProperty("gov.trace.enable");
        }
    }
}
