/*
 * Loads two in-memory H2 databases from SQL resources and registers them, with the tenant and
 * account layout, through system properties. It then drives the DTX report routes over HTTP. Each
 * counter row is compared as one string built by counts, in the order total, success, rollback,
 * exception, autoRepair, manualRepair, notRepair. The real-time figures follow from the seeded
 * transactions, while the history figures come from the archived rows in the scripts.
 */
package kd.bos.eye.api.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * DTX reports over the "sys" DBs of two accounts (A, B) of tenant T1 (T2 has none), filled from src/test/resources/dtx.
 * A: scene 1 (TCC) 101 ok, 102 ok after auto repair, 103 rolled back; scene 2 (saga) 104 failed, 105 ok after manual
 * repair, 106 rolled back (saga rollbacks are not counted). B: scene 1 201 ok, 202 failed.
 */
public class DtxReportsTest extends EyeTestBase {

    @BeforeAll
    static void accounts() throws Exception {
        for (String account : new String[]{"A", "B"}) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes,
            // so the eye can open the same URL later; without it the data would vanish when the
            // try block ends.
            String url = "jdbc:h2:mem:dtx" + account + ";DB_CLOSE_DELAY=-1";
            try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
                // Clears objects left from an earlier run in the same JVM, so the scripts can
                // create their tables afresh.
                st.execute("drop all objects");
                for (String file : new String[]{"dtx-tables.sql", "dtx-account-" + account.toLowerCase() + ".sql"}) {
                    String sql = new String(DtxReportsTest.class.getResourceAsStream("/dtx/" + file).readAllBytes(), StandardCharsets.UTF_8);
                    // The multiline regex blanks every line starting with "--" before the whole
                    // script runs in one execute call.
                    st.execute(sql.replaceAll("(?m)^--.*$", ""));
                }
            }
            // Each account's database is named by the property db.sys.url.<account>, here
            // db.sys.url.A and db.sys.url.B.
            System.setProperty("db.sys.url." + account, url);
        }
        // Accounts are given as tenant, account id, name and number, split by colons and separated
        // by semicolons; tenants as id and name. T2 gets no account.
        System.setProperty("dc.accounts", "T1:A:Account A:A01;T1:B:Account B:B01");
        System.setProperty("dc.tenants", "T1:Tenant One;T2:Tenant Two");
    }

    /**
     * Posts to a route under /monitor/eye/ and fails the test, naming the route and the full
     * reply, unless code is 0. It returns the whole reply, so callers pick data themselves.
     */
    private static JSONObject data(String route, Object body) throws Exception {
        JSONObject rsp = post("/monitor/eye/" + route, body);
        assertEquals(0, rsp.getIntValue("code"), route + ": " + rsp.toJSONString());
        return rsp;
    }

    /**
     * A missing counter appears as the text null in the joined string, so an absent field fails
     * the comparison visibly.
     */
    private static String counts(JSONObject o) {
        return o.getString("total") + "," + o.getString("success") + "," + o.getString("rollback") + "," + o.getString("exception")
                + "," + o.getString("autoRepair") + "," + o.getString("manualRepair") + "," + o.getString("notRepair");
    }

    @Test
    void realTimeViewsCountTheTransactions() throws Exception {
        // Without a filter both accounts are summed. A gives 5,3,1,3,1,1,1: 106 is a saga rollback
        // and not counted, and 102, 104 and 105 had exceptions. B gives 2,1,0,1,0,0,1, so the
        // total is 7,4,1,4,1,1,2.
        JSONObject over = data("overViewInfos", Map.of()).getJSONObject("data").getJSONArray("overViewInfos").getJSONObject(0);
        assertEquals("7,4,1,4,1,1,2", counts(over));
        assertEquals("5,3,1,3,1,1,1", counts(data("overViewInfos", Map.of("accountId", "A")).getJSONObject("data")
                .getJSONArray("overViewInfos").getJSONObject(0)));

        // The tenant view breaks the totals down per account under resultMap, keyed by account id,
        // and repeats the tenant sum in tenantViewInfos.
        JSONObject tenant = data("tenantViewData", Map.of("tenantId", "T1")).getJSONObject("data");
        JSONObject detail = tenant.getJSONArray("tenantViewDetailInfos").getJSONObject(0);
        assertEquals("Tenant One", detail.getString("tenantName"));
        assertEquals("5,3,1,3,1,1,1", counts(detail.getJSONObject("resultMap").getJSONObject("A")));
        assertEquals("2,1,0,1,0,0,1", counts(detail.getJSONObject("resultMap").getJSONObject("B")));
        assertEquals("7,4,1,4,1,1,2", counts(tenant.getJSONArray("tenantViewInfos").getJSONObject(0)));

        JSONArray scenes = data("sceneViewInfos", Map.of()).getJSONObject("data").getJSONArray("sceneViewInfos");
        assertEquals(2, scenes.size(), scenes.toJSONString());
        // Scene 1 holds 101, 102, 103, 201 and 202, with exceptions only for 102 and 202; scene 2
        // holds 104 and 105, both with exceptions.
        assertEquals("order_stock 5,3,1,2,1,0,1", scenes.getJSONObject(0).getString("sceneCode") + " " + counts(scenes.getJSONObject(0)));
        assertEquals("pay_voucher 2,1,0,2,0,1,1", scenes.getJSONObject(1).getString("sceneCode") + " " + counts(scenes.getJSONObject(1)));
    }

    @Test
    void historyViewsSumTheArchive() throws Exception {
        assertEquals("19,15,1,3,1,1,1", counts(data("historyOverViewInfos", Map.of()).getJSONObject("data")
                .getJSONArray("overViewInfos").getJSONObject(0)));
        assertEquals("15,11,1,3,1,1,1", counts(data("historyOverViewInfos", Map.of("accountId", "A")).getJSONObject("data")
                .getJSONArray("overViewInfos").getJSONObject(0)));
        JSONObject detail = data("historyTenantViewInfos", Map.of()).getJSONObject("data").getJSONArray("tenantViewDetailInfos").getJSONObject(0);
        assertEquals("15,11,1,3,1,1,1", counts(detail.getJSONObject("resultMap").getJSONObject("A")));
        JSONArray scenes = data("historySceneViewInfos", Map.of("sceneId", "1")).getJSONObject("data").getJSONArray("sceneViewInfos");
        assertEquals(1, scenes.size(), scenes.toJSONString());
        assertEquals("14,12,1,1,1,0,0", counts(scenes.getJSONObject(0)));

        // Two days ago to yesterday, the same default the dateRange route gives for history
        // reports.
        String[] lastTwoDays = {LocalDate.now().minusDays(2).toString(), LocalDate.now().minusDays(1).toString()};
        JSONArray notRepaired = data("historyNotRepairInfos", Map.of("dateRange", lastTwoDays)).getJSONArray("data");
        assertEquals(1, notRepaired.size(), notRepaired.toJSONString());
        assertEquals("104 1 Payment voucher", notRepaired.getJSONObject(0).getString("xid") + " "
                + notRepaired.getJSONObject(0).getString("status") + " " + notRepaired.getJSONObject(0).getString("sceneName"));
    }

    @Test
    void pickListsAndDateRange() throws Exception {
        JSONObject tenant = data("tenantInfos", Map.of()).getJSONArray("data").getJSONObject(0);
        assertEquals("T1 Tenant One", tenant.getString("tenantId") + " " + tenant.getString("tenantName"));
        assertEquals(2, data("sceneInfos", Map.of()).getJSONArray("data").size());
        assertEquals("A01,B01", data("accountInfos", Map.of("tenantId", "T1")).getJSONArray("data").stream()
                .map(a -> ((JSONObject) a).getString("accountNumber")).collect(Collectors.joining(",")));

        // History reports default to a range ending yesterday, real-time ones to a range starting
        // 15 days back.
        JSONObject history = data("dateRange", Map.of("reporterType", "history")).getJSONObject("data");
        assertEquals(LocalDate.now().minusDays(2).toString(), history.getString("startDate"));
        assertEquals(LocalDate.now().minusDays(1).toString(), history.getString("endDate"));
        assertEquals(LocalDate.now().minusDays(15).toString(), data("dateRange", Map.of("reporterType", "realTime"))
                .getJSONObject("data").getString("startDate"));
    }

    @Test
    void drillDownListsFailuresAndLogsOfOneXid() throws Exception {
        JSONArray notRepaired = data("noSuccessInfos", Map.of("dataType", "notRepair")).getJSONArray("data");
        // The xids come from two account databases, so they are sorted before comparing.
        assertEquals(List.of("104", "202"), notRepaired.stream().map(i -> ((JSONObject) i).getString("xid")).sorted().collect(Collectors.toList()));
        JSONArray rollbacks = data("noSuccessInfos", Map.of("dataType", "rollback", "tenantId", "T1", "accountId", "A")).getJSONArray("data");
        assertEquals("103", rollbacks.getJSONObject(0).getString("xid"), rollbacks.toJSONString());

        JSONArray logs = data("searchLog", Map.of("xid", "104")).getJSONArray("data");
        // The log rows of 104 are expected in the order confirm, then try, and the first row names
        // the branch class.
        assertEquals("confirm,try", logs.stream().map(l -> ((JSONObject) l).getString("actionType")).collect(Collectors.joining(",")));
        assertEquals("kd.bos.test.PayBranch", logs.getJSONObject(0).getString("branchClazz"));

        // without dataType the query of each account fails (switch on null) and is skipped: nothing is listed
        assertEquals("[]", data("noSuccessInfos", Map.of("tenantId", "T1")).getString("data"));
    }

    @Test
    void lockedBusinessIsListedAndDeleted() throws Exception {
        Map<String, Object> accountA = Map.of("tenantId", "T1", "accountId", "A");
        // Account A has two locked-business rows, and deleting one by its fid must leave one.
        JSONArray locked = data("lockedBusinessInfos", accountA).getJSONObject("data").getJSONArray("lockedBusinessInfos");
        assertEquals(2, locked.size(), locked.toJSONString());
        String fid = locked.getJSONObject(0).getString("fid");
        assertEquals(true, data("deleteLockedBusinessInfos", Map.of("tenantId", "T1", "accountId", "A", "fids", List.of(fid)))
                .getJSONObject("data").getBoolean("isDeleted"));
        assertEquals(1, data("lockedBusinessInfos", accountA).getJSONObject("data").getJSONArray("lockedBusinessInfos").size());

        JSONArray params = data("methodParamsInfos", Map.of("xid", "104")).getJSONObject("data").getJSONArray("methodParamsInfos");
        assertEquals("[1001,\"CNY\"]", params.getJSONObject(0).getString("params"));
    }
}
