/*
 * Seeds Elasticsearch and the API metadata table once. Then it checks the statistics, slow-call
 * detail and description routes, each bounded by start, one hour back. indexCalls writes into
 * today's invoke index: three HTTP calls of /api/order/save and one RPC call, all a minute old. It
 * also inserts two metadata rows, fid 1 and 2. Each test first switches API monitoring on. The
 * switched-off test turns it back on in finally, so the order of tests does not matter.
 */
package kd.bos.eye.api.apicall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;

/**
 * API-call statistics and details from invoke documents in ES (index <cluster>-invoke-yyyy-MM-dd), API metadata in
 * t_monitor_api_metadata; switched by gov.apicall.enable.
 */
public class ApiCallHandlersTest extends EyeTestBase {

    private static String start;

    @BeforeAll
    static void indexCalls() throws Exception {
        long now = System.currentTimeMillis();
        // The time is formatted as yyyy-MM-dd HH:mm:ss. It is URL-encoded because it holds a space
        // and colons.
        start = URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - 3_600_000)), StandardCharsets.UTF_8);
        // LocalDate prints as yyyy-MM-dd, which gives the date part of the index name.
        String index = CLUSTER + "-invoke-" + LocalDate.now();
        // The three durations average (1000 + 2000 + 3000) / 3 = 2000 µs. The statistics report
        // this as time 2.0.
        for (long micros : new long[]{1000, 2000, 3000}) {
            esIndex(index, "{\"timestamp\":" + (now - 60_000) + ",\"apiName\":\"/api/order/save\",\"apiType\":\"http\",\"appId\":\"scm\","
                    + "\"durationMicros\":" + micros + ",\"error\":false,\"source\":\"web\",\"target\":\"scm\",\"type\":\"cloud\"}");
        }
        // This RPC call has apiType rpc, so it stays out of the Web statistics. That is why the
        // Web list holds exactly one API.
        esIndex(index, "{\"timestamp\":" + (now - 60_000) + ",\"apiName\":\"OrderService.query\",\"apiType\":\"rpc\",\"appId\":\"scm\","
                + "\"durationMicros\":500,\"error\":false,\"source\":\"scm\",\"target\":\"scm\",\"type\":\"cloud\"}");
        // Row 2 has a null description. Only row 1's description is read back by the tests.
        for (Object[] row : new Object[][]{{1L, "/api/order/save", "http", "scm", "保存订单"}, {2L, "OrderService.query", "rpc", "scm", null}}) {
            DBRequest request = new DBRequest();
            // The rows carry the cluster name, so lookups for this cluster find them.
            request.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_api_metadata (fid,fclustername,fapiname,ftype,fappid,fdesc,"
                    + "fupdatetime) values (?,?,?,?,?,?,?)", Arrays.asList(row[0], CLUSTER, row[1], row[2], row[3], row[4], LocalDateTime.now())));
            MetadataFactory.getStatement().executeInsert(request);
        }
    }

    @BeforeEach
    void apiMonitoringOn() throws Exception {
        // Runs before each test, because switchedOffApiMonitorSaysSo turns the switch off for its
        // own run.
        assertEquals(0, post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govApiCallEnable", "true")).getIntValue("code"));
    }

    @Test
    void webApiStatisticsWithTheirDescription() throws Exception {
        JSONObject rsp = get("/monitor/eye/apiCall?apiType=Web&start=" + start);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        JSONArray apis = rsp.getJSONObject("data").getJSONArray("apiStatsList");
        assertEquals(1, apis.size(), apis.toJSONString());
        JSONObject api = apis.getJSONObject(0);
        assertEquals("/api/order/save", api.getString("apiName"));
        assertEquals(3, api.getIntValue("count"));
        // 2000 µs average shows as 2.0, within 0.001.
        assertEquals(2.0, api.getDoubleValue("time"), 0.001);
        assertTrue(api.getString("desc").endsWith("订单"), api.toJSONString());
        // The description also labels the first y-axis entry of the count chart.
        assertEquals(api.getString("desc"), rsp.getJSONObject("data").getJSONObject("count").getJSONArray("yAxis").getString(0));
        // Without start, the statistics route answers code -1.
        assertEquals(-1, get("/monitor/eye/apiCall?apiType=Web").getIntValue("code"));
    }

    @Test
    void callsOfOneApiSlowerThanTheThreshold() throws Exception {
        JSONObject rsp = get("/monitor/eye/apiCallDetail?apiName=/api/order/save&durationMicros=1&start=" + start);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        assertEquals(2, rsp.getJSONArray("data").size(), rsp.toJSONString());
    }

    @Test
    void apiDescriptionIsSearchedAndEdited() throws Exception {
        // The search matches a part of the name, so "order" finds /api/order/save with its stored
        // description.
        JSONObject rsp = get("/monitor/eye/apiAction?action=search&apiName=order");
        assertEquals("保存订单", rsp.getJSONArray("data").getJSONObject(0).getString("fdesc"), rsp.toJSONString());
        // A desc without action changes the description. The value is URL-encoded because it is
        // not ASCII.
        rsp = get("/monitor/eye/apiAction?apiName=/api/order/save&desc=" + URLEncoder.encode("提交订单", StandardCharsets.UTF_8));
        assertEquals("提交订单", rsp.getJSONArray("data").getJSONObject(0).getString("fdesc"), rsp.toJSONString());
        // A 1000-character description is refused with code -1.
        rsp = get("/monitor/eye/apiAction?apiName=/api/order/save&desc=" + "x".repeat(1000));
        assertEquals(-1, rsp.getIntValue("code"), rsp.toJSONString());
    }

    @Test
    void switchedOffApiMonitorSaysSo() throws Exception {
        // When switched off, the route answers with data naming the setting to turn on, rather
        // than with statistics.
        post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govApiCallEnable", "false"));
        try {
            JSONObject data = get("/monitor/eye/apiCall?apiType=Web&start=" + start).getJSONObject("data");
            assertEquals("false", data.getString("enable"));
            assertEquals("gov.apicall.enable", data.getString("key"));
        } finally {
            post("/monitor/eye/config/governConfig", Map.of("requestType", 1, "govApiCallEnable", "true"));
        }
    }
}
