/*
 * Drives the alarm rule and alarm record routes of the running node. Rules are built by rule() in
 * the shape the UI posts, saved, read back by name through list(), and deleted. Records are
 * written straight into the monitor DB with AlarmRecordDbHelper, then listed, counted by the
 * dashboard widget and deleted through the routes. Each test works under its own rule or record
 * name, so tests do not see each other's rows.
 */
package kd.bos.eye.api.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;

/**
 * Alarm rules (/eye/alarm/config/*) and alarm records (/eye/alarm/record/*) in the monitor DB.
 */
public class AlarmHandlersTest extends EyeTestBase {

    private static final String CONFIG = "/monitor/eye/alarm/config/";
    private static final String RECORD = "/monitor/eye/alarm/record/";

    /**
     * The rule has one CPU metric over 2 periods of 60 with threshold 80, and one EMAIL action.
     * Its mail list ends in a comma, which the saved rule no longer holds (see the actions check).
     * extjson adds a silent period of 600 and a daily time window.
     */
    private static Map<String, Object> rule(String name) {
        return Map.of("name", name, "actionEnabled", true, "isAndMetric", false, "des", "cpu high",
                "metrics", List.of(Map.of("category", "jvm", "metricName", "kd.metrics.jvm.system.cpuLoadAvg.mean", "period", 60,
                        "evaluationPeriods", 2, "statistic", "Average", "comparisonOperator", "GreaterThanThreshold",
                        "threshold", 80, "unit", "Percent", "level", "SERIOUS")),
                "actions", List.of(Map.of("actionType", "EMAIL", "config", "{\"mail\":\"ops@example.com,\"}")),
                "extjson", Map.of("silentPeriod", 600, "timeFm", "08:00", "timeTo", "20:00"));
    }

    /**
     * Lists page 1 (10 rows) of the rules whose name matches. It asserts code 0 first, so a failed
     * call fails here with the whole answer rather than later on a null list.
     */
    private static JSONArray list(String name) throws Exception {
        JSONObject rsp = post(CONFIG + "list", Map.of("page", 1, "size", 10, "alarmConfigName", name));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        return rsp.getJSONObject("data").getJSONArray("configList");
    }

    @Test
    void alarmRulesAreSavedReadAndDeleted() throws Exception {
        JSONObject rsp = post(CONFIG + "saveAlarm", rule("t-cpu-high"));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        JSONArray rules = list("t-cpu-high");
        assertEquals(1, rules.size(), rules.toJSONString());
        JSONObject saved = rules.getJSONObject(0);
        // getString gives the stored flag as text, so it is compared with "true".
        assertEquals("true", saved.getString("actionEnabled"));
        assertTrue(saved.getString("metrics").contains("GreaterThanThreshold"), saved.toJSONString());
        // actions come back as one JSON string whose config is itself an escaped JSON string,
        // hence the backslashes. The trailing comma of the posted mail list is gone.
        assertTrue(saved.getString("actions").contains("{\\\"mail\\\":\\\"ops@example.com\\\"}"), saved.toJSONString());
        assertTrue(saved.getString("extjson").contains("600"), saved.toJSONString());
        // The rule is stamped with the user logged in by the base class.
        assertEquals("admin", saved.getString("updateUser"));

        // A second save under the same name is refused, and only msg tells why.
        assertEquals("Name already exists", post(CONFIG + "saveAlarm", rule("t-cpu-high")).getString("msg"));
        // The id goes in the query string; the body is an empty object.
        assertEquals(0, post(CONFIG + "delAlarm?id=" + saved.getString("id"), Map.of()).getIntValue("code"));
        assertEquals(0, list("t-cpu-high").size());
    }

    @Test
    void invalidMailIsRefused() throws Exception {
        // Copied into a HashMap because the Map.of that rule() returns cannot be changed.
        Map<String, Object> rule = new java.util.HashMap<>(rule("t-bad-mail"));
        rule.put("actions", List.of(Map.of("actionType", "EMAIL", "config", "{\"mail\":\"not-a-mail\"}")));
        // The refused rule leaves no row behind.
        assertEquals("Email format is incorrect, please check", post(CONFIG + "saveAlarm", rule).getString("msg"));
        assertEquals(0, list("t-bad-mail").size());
    }

    @Test
    void haWatchSwitchAndDictionary() throws Exception {
        // Each alarmEnable check follows its own switch, so the order matters. The test ends with
        // the watch disabled.
        assertEquals(0, post(CONFIG + "enableHaWatch", Map.of()).getIntValue("code"));
        assertEquals("true", post(CONFIG + "alarmEnable", Map.of()).getJSONObject("data").getString("enable"));
        assertEquals(0, post(CONFIG + "disEnableHaWatch", Map.of()).getIntValue("code"));
        assertEquals("false", post(CONFIG + "alarmEnable", Map.of()).getJSONObject("data").getString("enable"));
        JSONObject dict = post(CONFIG + "getDictionary", Map.of()).getJSONObject("data");
        assertTrue(dict.getString("metrics").contains("kd.metrics.jvm.system.cpuLoadAvg.mean"), dict.toJSONString());
        assertTrue(dict.getString("levels").contains("DISASTER"), dict.toJSONString());
        // An operation name the config route does not know answers code -1.
        assertEquals(-1, post(CONFIG + "noSuchOp", Map.of()).getIntValue("code"));
    }

    @Test
    void alarmRecordsAreListedCountedAndDeleted() throws Exception {
        RecordInfo record = new RecordInfo();
        // A fixed id lets the list and delete calls below address this record.
        record.setId(4711L);
        record.setAppName("app1");
        record.setIp("app1-01");
        record.setAlarmId(1L);
        record.setAlarmName("t-record");
        record.setLevel("DISASTER");
        record.setMetricName("kd.metrics.jvm.oom");
        record.setState(RecordState.ALARM);
        record.setAlarmMsg("oom");
        record.setStartTime(LocalDateTime.now());
        record.setLastTime(LocalDateTime.now());
        record.setTotalNumber(1);
        // Saved directly through the DB helper, so the record routes see it without any alarm
        // having fired.
        AlarmRecordDbHelper.saveRecord(record);

        JSONObject rsp = post(RECORD + "list", Map.of("state", "ALARM", "alarmConfigName", "t-record", "page", 1, "size", 10));
        assertEquals(1, rsp.getJSONObject("data").getIntValue("total"), rsp.toJSONString());
        assertEquals("4711", rsp.getJSONObject("data").getJSONArray("recordList").getJSONObject(0).getString("id"));
        // A state that is not a RecordState value is refused with code -1.
        assertEquals(-1, post(RECORD + "list", Map.of("state", "BROKEN", "page", 1, "size", 10)).getIntValue("code"));

        // the dashboard's alarm widget counts the open alarms by level
        JSONObject widget = post("/monitor/eye/dashboard/queryMetrics", Map.of("metrics", "AlarmMetricsHandler",
                "extensionParameter", Map.of("instanceId", "app1-01"))).getJSONObject("data");
        // The widget answers HTML. The single ALARM record of instance app1-01 must show as a bold
        // count of 1 in that cell.
        assertTrue(widget.getString("text").contains("#d60606;font-weight: bold'>1</td>"), widget.toJSONString());

        assertEquals(0, post(RECORD + "delete?id=4711", Map.of()).getIntValue("code"));
        // After the delete, no record is left under this name.
        assertEquals(0, post(RECORD + "list", Map.of("alarmConfigName", "t-record", "page", 1, "size", 10))
                .getJSONObject("data").getIntValue("total"));
    }
}
