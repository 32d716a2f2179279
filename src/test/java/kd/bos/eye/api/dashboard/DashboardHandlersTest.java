/*
 * Tests the dashboard routes that store dashboards, widgets and owner relations in the monitor DB.
 * Widgets are saved and found by title. A dashboard then lists their ids, and a relation ties that
 * dashboard to an owner. Deletion is refused while a relation holds the dashboard, and the widgets
 * of such a dashboard count as in use too. Other tests check that missing parameters are refused
 * and that the seeded default dashboards and widgets exist, in both languages and for the
 * cosmiceye caller.
 */
package kd.bos.eye.api.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * Dashboards, widgets and relations in the monitor DB, through the /eye/dashboard routes.
 */
public class DashboardHandlersTest extends EyeTestBase {

    /**
     * Every dashboard route sits under this prefix; only the last path segment changes.
     */
    private static final String API = "/monitor/eye/dashboard/";

    /**
     * Saves a widget and returns the id it got. The id is not in the save response, so it is found
     * by a keyword query that must match just this title.
     */
    private static String saveWidget(String title) throws Exception {
        JSONObject rsp = post(API + "saveWidgets", Map.of("title", title, "metrics", "CPUAvgLoadMetricsHandler",
                "params", "{\"appName\":\"\"}", "chartName", "text", "chartType", "text"));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        // isDuplicateWidget comes back as the string "false" for a new title.
        assertEquals("false", rsp.getJSONObject("data").getString("isDuplicateWidget"));
        JSONArray found = post(API + "queryWidgets", Map.of("keyword", title)).getJSONArray("data");
        assertEquals(1, found.size(), found.toJSONString());
        return found.getJSONObject(0).getString("id");
    }

    @Test
    void dashboardWithWidgetsIsSavedRelatedAndDeleted() throws Exception {
        // The t- prefix keeps test titles apart from the seeded dw widgets.
        String w1 = saveWidget("t-cpu");
        String w2 = saveWidget("t-mem");
        // A second save with a title that is already stored reports a duplicate, even with no
        // other fields.
        assertEquals("true", post(API + "saveWidgets", Map.of("title", "t-cpu")).getJSONObject("data").getString("isDuplicateWidget"));

        // widgets is a comma-separated list of widget ids, stored and returned as given.
        assertEquals(0, post(API + "saveDashboard", Map.of("title", "t-board", "remark", "r", "home", false,
                "widgets", w1 + "," + w2, "layout", "[]")).getIntValue("code"));
        JSONArray boards = post(API + "queryDashboard", Map.of("keyWord", "t-board")).getJSONArray("data");
        assertEquals(1, boards.size(), boards.toJSONString());
        JSONObject board = boards.getJSONObject(0);
        assertEquals(w1 + "," + w2, board.getString("widgets"));
        String id = board.getString("id");

        // type 1 adds a relation of owner tester to the dashboard with sort order 1; type 0 below
        // removes it.
        assertEquals(0, post(API + "editRelation", Map.of("owner", "tester", "dashboardId", id, "type", 1, "sort", 1)).getIntValue("code"));
        JSONArray related = post(API + "queryRelation", Map.of("owner", "tester")).getJSONArray("data");
        assertEquals(id, related.getJSONObject(0).getString("id"));

        // in use: neither the related dashboard nor its widgets are deleted
        assertEquals("true", post(API + "deleteDashboard", Map.of("id", id)).getJSONObject("data").getString("isUsed"));
        // w2 belongs to the related dashboard, so it counts as in use as well.
        assertEquals("true", post(API + "deleteWidgets", Map.of("id", w2)).getJSONObject("data").getString("isUsed"));

        post(API + "editRelation", Map.of("owner", "tester", "dashboardId", id, "type", 0));
        assertEquals(0, post(API + "queryRelation", Map.of("owner", "tester")).getJSONArray("data").size());
        // Once the relation is gone, isUsed is "false" and the dashboard is really deleted.
        assertEquals("false", post(API + "deleteDashboard", Map.of("id", id)).getJSONObject("data").getString("isUsed"));
        assertEquals(0, post(API + "queryDashboard", Map.of("keyWord", "t-board")).getJSONArray("data").size());
        // With its dashboard gone, w2 is no longer in use and can be deleted.
        assertEquals("false", post(API + "deleteWidgets", Map.of("id", w2)).getJSONObject("data").getString("isUsed"));
        assertEquals(0, post(API + "queryWidgets", Map.of("id", w2)).getJSONArray("data").size());
    }

    @Test
    void missingParametersAreRefusedButAnEmptyTitleIsSaved() throws Exception {
        // A delete without id, a relation query without owner and a relation edit without
        // dashboardId are each refused with code -1.
        assertEquals(-1, post(API + "deleteDashboard", Map.of()).getIntValue("code"));
        assertEquals(-1, post(API + "queryRelation", Map.of()).getIntValue("code"));
        assertEquals(-1, post(API + "editRelation", Map.of("owner", "tester")).getIntValue("code"));
        // A dashboard with no title is still saved, so the test finds it through its remark.
        assertEquals(0, post(API + "saveDashboard", Map.of("remark", "t-untitled")).getIntValue("code"));
        JSONArray boards = post(API + "queryDashboard", Map.of("keyWord", "t-untitled")).getJSONArray("data");
        // The missing title is stored as an empty string, not null.
        assertEquals("", boards.getJSONObject(0).getString("title"), boards.toJSONString());
    }

    @Test
    void defaultDashboardsAreSeeded() throws Exception {
        // home 1 selects the home dashboard, whose widget list begins with the seeded dw01,dw02.
        JSONArray home = post(API + "queryDashboard", Map.of("home", "1")).getJSONArray("data");
        assertTrue(home.toJSONString().contains("dw01,dw02"), home.toJSONString());
        assertEquals("系统监控大盘", home.getJSONObject(0).getString("title"));
        // The monitor_language query parameter switches the seeded title to its English text.
        JSONArray english = post(API + "queryDashboard?monitor_language=en_US", Map.of("home", "1")).getJSONArray("data");
        assertEquals("System Monitor Dashboard", english.getJSONObject(0).getString("title"));
        // Ten seeded widgets have ids starting with dw; an empty keyword matches all widgets.
        assertEquals(10, post(API + "queryWidgets", Map.of("keyword", "")).getJSONArray("data").stream()
                .filter(w -> ((JSONObject) w).getString("id").startsWith("dw")).count());
        // Called from cosmiceye, admin's related dashboard is the seeded cd01.
        JSONArray cosmic = post(API + "queryRelation?from=cosmiceye", Map.of("owner", "admin")).getJSONArray("data");
        assertEquals("cd01", cosmic.getJSONObject(0).getString("id"));
        // The cosmiceye caller sees only two widgets.
        assertEquals(2, post(API + "queryWidgets?from=cosmiceye", Map.of()).getJSONArray("data").size());
    }
}
