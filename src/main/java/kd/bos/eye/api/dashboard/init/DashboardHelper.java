/*
 * Seeds the preset widgets and dashboards after the monitor database is configured. Each table is
 * seeded only when a count query finds it empty: a JSON array is read from scripts/ on the
 * classpath and one row is inserted per element. Widgets go first and share one try block with
 * dashboards, so a widget failure also skips the dashboards. Failures are logged and swallowed,
 * and CosmiceyeDashboardHelper.doInit runs afterwards either way.
 */
package kd.bos.eye.api.dashboard.init;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.Widgets;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 监控库配置后初始化预置的监控大盘、微件(表为空时), 以及宇宙之眼的控制台
 */
public class DashboardHelper {
    private static final Log log = LogFactory.getLog(DashboardHelper.class);

    public static void init() {
        try {
            // The emptiness check keeps a second run from duplicating preset rows; a table holding
            // any row at all, even a user-made one, is left alone.
            if (isEmpty("t_monitor_widgets")) {
                List<Widgets> widgetsList = JSONUtils.cast(readScript("widgets.json"), List.class, Widgets.class);
                for (Widgets widget : widgetsList) {
                    List<Object> paramList = new ArrayList<>(8);
                    Collections.addAll(paramList, widget.getId(), widget.getTitle(), widget.getTips(), widget.getMetrics(),
                            widget.getParams(), widget.isUsed(), widget.getChartName(), widget.getChartType());
                    // The eight values bind in the order collected above, and both timestamps come
                    // from the database's now().
                    insert("insert into t_monitor_widgets values(?,?,?,?,?,?,?,?,now(),now())", paramList);
                }
            }
            if (isEmpty("t_monitor_dashboard")) {
                List<Dashboard> dashboards = JSONUtils.cast(readScript("dashboard.json"), List.class, Dashboard.class);
                for (Dashboard dashboard : dashboards) {
                    List<Object> paramList = new ArrayList<>(8);
                    Collections.addAll(paramList, dashboard.getId(), dashboard.getTitle(), dashboard.getBgImg(), dashboard.isHome(),
                            dashboard.getLayout(), dashboard.getWidgets(), dashboard.getRemark(), dashboard.getDashboardStyle());
                    // Here the two now() timestamps come before the last parameter, the dashboard
                    // style; the insert names no columns, so this order must match the table's.
                    insert("insert into t_monitor_dashboard values(?,?,?,?,?,?,?,now(),now(),?)", paramList);
                }
            }
        } catch (Exception e) {
            log.error("DashboardHelper init dashboard data error", e);
        }
        CosmiceyeDashboardHelper.doInit();
    }

    private static boolean isEmpty(String tableName) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("SELECT COUNT(*) AS num FROM " + tableName, Collections.emptyList()));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        // COUNT(*) always yields one row, whose count is read as a string and parsed; zero means
        // empty.
        return Integer.parseInt(results.get(0).getString("num")) == 0;
    }

    private static String readScript(String fileName) throws Exception {
        try (InputStream in = DashboardHelper.class.getClassLoader().getResourceAsStream("scripts/" + fileName)) {
            // A missing resource throws a NullPointerException carrying the file name, which
            // init's catch logs.
            return new String(Objects.requireNonNull(in, fileName).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void insert(String sql, List<Object> paramList) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }
}
