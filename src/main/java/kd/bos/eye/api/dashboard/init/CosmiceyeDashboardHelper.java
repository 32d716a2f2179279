/*
 * Seeds the three dashboard tables (dashboards, relations and widgets) from JSON files found under
 * scripts/ on the classpath. Each table is filled only when a COUNT(*) query finds it empty. Each
 * JSON array is then read into value objects, and each object is inserted as one positional row.
 * doInit runs the three steps in a fixed order. Each step catches and logs its own errors, so a
 * failure in one step does not stop the steps after it.
 */
package kd.bos.eye.api.dashboard.init;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.DashboardRelation;
import kd.bos.eye.api.dashboard.vo.Widgets;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class CosmiceyeDashboardHelper {
    private static Log log = LogFactory.getLog(CosmiceyeDashboardHelper.class);

    /**
     * Dashboards are seeded first, then relations, then widgets; each step checks only its own
     * table.
     */
    public static void doInit() {
        initDashboard();//初始化  t_monitor_cosmiceye_dashboard  表记录
        initRelation();//初始化  t_monitor_cosmiceye_relation   表记录
        initWidgets();//初始化  t_monitor_cosmiceye_widgets   表记录
    }

    /**
     * 初始化控制台数据
     */
    private static void initDashboard() {
        String json = parseJsonData("cosmiceye_dashboard.json");
        // An empty string, which parseJsonData returns when the resource is missing or unreadable,
        // skips this step without logging an error.
        if (StringUtils.isNotEmpty(json)) {
            try {
                boolean isExistData = isExistData("t_monitor_cosmiceye_dashboard");
                // Seeding happens only when the table has no rows, so rows already present are
                // never duplicated or overwritten.
                if (!isExistData) {
                    // The JSON must be an array of Dashboard objects. An exception from any single
                    // insert ends the loop, so the remaining entries are not inserted.
                    List<Dashboard> dashboards = (List<Dashboard>) JSONUtils.cast(json, List.class, new Class<?>[]{Dashboard.class});
                    for (Dashboard dashboard : dashboards) {
                        insertCosmicDashboard(dashboard);
                    }
                }
            } catch (Exception e) {
                log.error("CosmiceyeDashboardHelper init t_monitor_cosmiceye_dashboard data error", e);
            }
        }
    }

    private static void initRelation() {
        String json = parseJsonData("cosmiceye_relation.json");
        if (StringUtils.isNotEmpty(json)) {
            try {
                boolean isExistData = isExistData("t_monitor_cosmiceye_relation");
                if (!isExistData) {
                    // The same pattern as initDashboard, applied to the relation table with
                    // DashboardRelation entries.
                    List<DashboardRelation> relations = (List<DashboardRelation>) JSONUtils.cast(json, List.class, new Class<?>[]{DashboardRelation.class});
                    for (DashboardRelation relation : relations) {
                        insertDashboardRelation(relation);
                    }
                }
            } catch (Exception e) {
                log.error("CosmiceyeDashboardHelper init t_monitor_dashboard_relation data error", e);
            }
        }
    }

    private static void initWidgets() {
        String json = parseJsonData("cosmiceye_widgets.json");
        if (StringUtils.isNotEmpty(json)) {
            try {
                boolean isExistData = isExistData("t_monitor_cosmiceye_widgets");
                if (!isExistData) {
                    // The same pattern, applied to the widgets table with Widgets entries.
                    List<Widgets> widgetsList = (List<Widgets>) JSONUtils.cast(json, List.class, new Class<?>[]{Widgets.class});
                    for (Widgets widgets : widgetsList) {
                        insertCosmicWidgets(widgets);
                    }
                }
            } catch (Exception e) {
                log.error("CosmiceyeDashboardHelper init t_monitor_cosmiceye_widgets data error", e);
            }
        }
    }

    private static boolean isExistData(String tableName) {
        // tableName is joined into the SQL directly; all three callers pass fixed table names.
        String sql = "SELECT COUNT(*) AS num FROM " + tableName;
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, Collections.EMPTY_LIST));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        // The count is read through the "num" alias as a string and then parsed; a result with no
        // rows would throw here, and the calling step would catch and log it.
        String totalNum = results.get(0).getString("num");
        return Integer.parseInt(totalNum) > 0;
    }

    /**
     * 解析初始化json数据
     *
     * @param fileName scripts 目录下的文件名
     * @return String
     */
    private static String parseJsonData(String fileName) {
        StringBuilder sb = new StringBuilder();
        // Uses the context class loader, so the file is looked up under scripts/ relative to the
        // current thread's classpath.
        try (InputStream resourceAsStream = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream("scripts/" + fileName);
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without line breaks, which is harmless for JSON but would
                // change text that depends on newlines.
                sb.append(line);
            }
        } catch (Exception e) {
            log.warn("CosmiceyeDashboardHelper parseJsonData data error", e);
        }
        return sb.toString();
    }

    /**
     * 新增宇宙之眼控制台数据
     *
     * @param dashboard Dashboard
     */
    private static void insertCosmicDashboard(Dashboard dashboard) {

        List<Object> paramList = new ArrayList<>(7);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getLevel());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // Has no column list, so the seven parameters plus two now() timestamps must match the
        // table's column order exactly.
        String sql = "insert into t_monitor_cosmiceye_dashboard values(?,?,?,?,?,?,?,now(),now())";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * 新增宇宙之眼控制台关联数据
     *
     * @param relation DashboardRelation
     */
    private static void insertDashboardRelation(DashboardRelation relation) {
        String tableName = "t_monitor_cosmiceye_relation";
        List<Object> paramList = new ArrayList<>(4);
        paramList.add(relation.getId());
        paramList.add(relation.getOwner());
        paramList.add(relation.getDashboardId());
        paramList.add(relation.getSort());
        // The four values map by position to all columns of the relation table, in its declared
        // order.
        String sql = String.format("insert into %s values(?,?,?,?)", tableName);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * 新增宇宙之眼控制台图表数据
     *
     * @param widget Widgets
     */
    private static void insertCosmicWidgets(Widgets widget) {

        List<Object> paramList = new ArrayList<>(8);
        paramList.add(widget.getId());
        paramList.add(widget.getTitle());
        paramList.add(widget.getMetrics());
        paramList.add(widget.isUsed());
        paramList.add(widget.getChartName());
        paramList.add(widget.getChartType());
        paramList.add(widget.getValueType());
        // As with dashboards, seven positional values followed by two now() timestamps must line
        // up with the widgets table's column order.
        String sql = "insert into t_monitor_cosmiceye_widgets values(?,?,?,?,?,?,?,now(),now())";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);

    }
}
