/*
 * Indexes two analysis events in today's event index and queries the event route filtered by app
 * and start time. It checks both the filtered event list and the event-type tree.
 */
package kd.bos.eye.api.eventdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * Analysis events from the ES index <cluster>-event-yyyy-MM-dd and the event-type tree.
 */
public class EventDataHandlerTest extends EyeTestBase {

    @Test
    void eventsAndTheEventTypeTree() throws Exception {
        String index = CLUSTER + "-event-" + LocalDate.now();
        long now = System.currentTimeMillis();
        // Both events sit under TerminationEvent but belong to different apps, 30 and 20 seconds
        // ago, so both lie inside a one-hour window.
        esIndex(index, "{\"timestamp\":" + (now - 30_000) + ",\"type\":\"WebManualTimeoutEvent\",\"parentType\":\"TerminationEvent\","
                + "\"appName\":\"scm\",\"ip\":\"10.0.0.1\"}", "{\"timestamp\":" + (now - 20_000) + ",\"type\":\"SqlManualTimeoutEvent\","
                + "\"parentType\":\"TerminationEvent\",\"appName\":\"fi\",\"ip\":\"10.0.0.2\"}");
        // The start time holds a space and colons, so it is URL-encoded.
        String start = URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - 3_600_000)), StandardCharsets.UTF_8);
        JSONObject rsp = get("/monitor/eye/eventdata?appName=fi&startDate=" + start);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        JSONArray events = rsp.getJSONObject("data").getJSONArray("eventDataList");
        assertEquals(1, events.size(), events.toJSONString());
        assertEquals("SqlManualTimeoutEvent", events.getJSONObject(0).getString("type"));
        // The type tree still shows both subtypes, although the app filter left only one event.
        JSONObject type = rsp.getJSONObject("data").getJSONArray("eventTypeList").getJSONObject(0);
        assertEquals("TerminationEvent", type.getString("name"));
        assertEquals(2, type.getJSONArray("subTypes").size());
        // With no query parameters the route answers with a message starting with
        // EventDataException.
        assertTrue(get("/monitor/eye/eventdata").getString("msg").startsWith("EventDataException"));
    }
}
