/*
 * Borrows one table from the PK temp-table pool under tenant T1, account A, and compares the pool
 * counters before, during and after. While lent, borrowed and unRelease each rise by one; after
 * release, release and unCheck each rise by one and unRelease is back to its start. Counters are
 * compared as differences from the first reading, so earlier use of the pool does not matter.
 */
package kd.bos.eye.api.temptable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTablePool;
import kd.bos.eye.EyeTestBase;

/**
 * The PK temp-table pool statistics (/goldeye/temptable and /goldeye/pktemptable) follow a table borrowed and released.
 */
public class TempTableStatsTest extends EyeTestBase {

    @Test
    void statisticsFollowABorrowedAndReleasedTable() throws Exception {
        // Two accounts of tenant T1; account A gets an in-memory H2 database, kept alive between
        // connections by DB_CLOSE_DELAY=-1.
        System.setProperty("dc.accounts", "T1:A:Account A:A01;T1:B:Account B:B01");
        System.setProperty("db.sys.url.A", "jdbc:h2:mem:pktempA;DB_CLOSE_DELAY=-1");
        JSONObject before = get("/monitor/goldeye/temptable").getJSONObject("data");
        String table;
        // Sets the T1/A request context on this thread for the borrow; try-with-resources removes
        // it even when an assertion fails.
        try (AutoCloseable ignored = new RequestContextInfo("T1", "A").setupThreadRequestContext()) {
            table = PKTempTablePool.borrow();
            JSONObject lent = get("/monitor/goldeye/pktemptable").getJSONObject("data");
            assertEquals(before.getIntValue("borrowed") + 1, lent.getIntValue("borrowed"));
            assertEquals(before.getIntValue("unRelease") + 1, lent.getIntValue("unRelease"));
            // Reads the first listed instance, so this expects the table just borrowed to be
            // listed first.
            assertEquals("A", lent.getJSONArray("tempInstances").getJSONObject(0).getString("accountId"));
            PKTempTablePool.release(table);
        }
        JSONObject after = get("/monitor/goldeye/temptable").getJSONObject("data");
        assertEquals(before.getIntValue("release") + 1, after.getIntValue("release"));
        assertEquals(before.getIntValue("unRelease"), after.getIntValue("unRelease"));
        assertEquals(before.getIntValue("unCheck") + 1, after.getIntValue("unCheck"));
    }
}
