/*
 * Checks the op log end to end. Entries from /eye/addOp and from logins are queued and stored
 * later by a writer, so those reads poll through awaitRows until rows appear. A row saved directly
 * with a date 400 days back must vanish after one run of CleanHistoryWork.
 */
package kd.bos.eye.api.oplog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.db.DB;
import kd.bos.eye.EyeTestBase;

/**
 * The op log: /eye/addOp and the queue writer, /eye/opLog, the daily cleaning.
 */
class OpLogTest extends EyeTestBase {

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static JSONArray query(Map<String, Object> param) throws Exception {
        return post("/monitor/eye/opLog", param).getJSONArray("data");
    }

    /**
     * Polls until the query returns rows, then queries once more to return them.
     */
    private static JSONArray awaitRows(Map<String, Object> param) throws Exception {
        await("op log rows of " + param, () -> !query(param).isEmpty());
        return query(param);
    }

    @Test
    void addedOperationsAndLoginsReachTheOpLog() throws Exception {
        // query parameters are read decoded and XSS-escaped (AbstractHttpHandler.getParams)
        assertEquals(0, get("/monitor/eye/addOp?opType=EXECUTE&opObject=t-object&description=%3Ct-desc%3E").getIntValue("code"));
        JSONArray rows = awaitRows(Map.of("opObject", "t-object"));
        assertEquals(1, rows.size(), rows.toJSONString());
        assertEquals("admin", rows.getJSONObject(0).getString("userName"));
        // The EXECUTE type is reported as Action.
        assertEquals("Action", rows.getJSONObject(0).getString("opType"));
        assertEquals("&lt;t-desc&gt;", rows.getJSONObject(0).getString("description"));

        // A fresh login writes a login entry for the init user, which is matched by its
        // description text.
        login(INIT_USER, INIT_PASSWORD);
        assertFalse(awaitRows(Map.of("userName", INIT_USER, "description", "登录成功")).isEmpty());
    }

    @Test
    void dailyCleaningDropsLogsOlderThanTheSavedDays() throws Exception {
        LocalDateTime old = LocalDateTime.now().minusDays(400);
        // Written directly through the helper rather than the queue, so the row is readable at
        // once.
        OpLogDbHelper.saveOpLog(new OpLogEntity(DB.genLongId("T_MONITOR_OPLOG"), "admin", old, "127.0.0.1", "Action", "t-old", ""));
        Map<String, Object> param = Map.of("opObject", "t-old", "opTimeRange",
                List.of(old.minusDays(1).format(FMT),
                        LocalDateTime.now().format(FMT)));
        assertEquals(1, query(param).size());
        // One synchronous run; the test assumes 400 days is beyond the number of days kept.
        new CleanHistoryWork().run();
        assertEquals(0, query(param).size());
    }
}
