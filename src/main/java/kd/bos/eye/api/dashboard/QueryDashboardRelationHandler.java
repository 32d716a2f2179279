/*
 * Answers a POST that names an owner with the dashboards linked to that owner, as a JSON
 * ApiResponse carrying code 0 and the list, or code -1 and a message. handle1 validates the body,
 * then getDashboardByRelation picks one of two table families from the request's cosmiceye flag.
 * getDashboardsRelation reads the linked dashboard ids from the matching relation table, and a
 * second query loads those dashboards by id. When the language bundle reports that translation is
 * needed, title, remark and layout are translated in place before the list is written. An
 * exception anywhere in the try block is logged and becomes a code -1 reply.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.dashboard.lang.DashboardLangResBundle;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.DashboardRelation;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Descriptions 大盘关联关系查询
 */
public class QueryDashboardRelationHandler extends AbstractDashboardHandler {

    private final static Log log = LogFactory.getLog(QueryDashboardRelationHandler.class);
    private final static OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            DashboardRelation queryParam = ExchangeVueUtils.parseJsonFromPost(exchange, DashboardRelation.class);

            // A missing body or blank owner ends the request here with its own reply; the return
            // keeps the writeJson at the end of the method from writing a second response.
            if (queryParam == null || StringUtils.isEmpty(queryParam.getOwner())) {
                response.setCode(-1);
                response.setMsg("Fail:The parameter is missing");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            List<Dashboard> retList =  getDashboardByRelation(queryParam.getOwner(), isFromCosmiceye(exchange));

            // Translation mutates the Dashboard objects just built from the query; layout goes
            // through translateAll, while title and remark go through translate.
            if(DashboardLangResBundle.isNeedTranslate()) {
                for (Dashboard dashboard : retList) {
                    // 多语言翻译
                    dashboard.setTitle(DashboardLangResBundle.translate(dashboard.getTitle()));
                    dashboard.setRemark(DashboardLangResBundle.translate(dashboard.getRemark()));
                    dashboard.setLayout(DashboardLangResBundle.translateAll(dashboard.getLayout()));
                }
            }

            response.setData(retList);
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Query dashboard error：", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Returns the fdashboard value of every relation row whose fowner equals owner, or an empty
     * list when none match. The table name is one of two fixed literals, so only the owner travels
     * as a bound parameter.
     */
    private List<String> getDashboardsRelation(String owner, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";
        DBRequest dbRequest = new DBRequest();
        String querySql = String.format("select fdashboard from %s where fowner =? ", tableName);

        List<Object> paramList = new ArrayList<>(1);
        paramList.add(owner);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<String> retList = new ArrayList<>(result.size());
        for (Result row: result) {
            retList.add(row.getString("fdashboard"));
        }
        return retList;
    }

    /**
     * Two-step lookup: the relation ids first, then one IN query over t_monitor_dashboard.
     * Cosmiceye requests are handed to their own method because that table has a different column
     * set.
     */
    private List<Dashboard> getDashboardByRelation(String owner, boolean isFromCosmiceye) {
        if (isFromCosmiceye) {
            return getCosmiceyeDashboardByRelation(owner);
        }

        List<String> idList = getDashboardsRelation(owner, false);
        // Returning early here avoids building "in ()", which is not valid SQL.
        if (idList.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per id, so three ids give "?,?,?", and the id list itself supplies the
        // matching bound values in the same order.
        String placeholders = String.join(",", Collections.nCopies(idList.size(), "?"));

        //查询关联的大盘
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,ftitle,fbgimg,flayout,fwidgets,fhome,fremark,fcreated,fupdated,fstyle from t_monitor_dashboard where fid in (" + placeholders + ")";
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, new ArrayList<Object>(idList)));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        // One Dashboard is built per returned row, so a related id with no dashboard row is simply
        // absent from the result.
        List<Dashboard> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Dashboard dashboard = new Dashboard();
            dashboard.setId(row.getString("fid"));
            dashboard.setTitle(row.getString("ftitle"));
            dashboard.setBgImg(row.getString("fbgimg"));
            dashboard.setLayout(row.getString("flayout"));
            dashboard.setWidgets(row.getString("fwidgets"));
            // Only the exact string "1" counts as home; "0", null or any other value map to false.
            boolean home = ("1".equals(row.getString("fhome")) ? true : false);
            dashboard.setHome(home);
            dashboard.setRemark(row.getString("fremark"));
            dashboard.setCreated(row.getString("fcreated"));
            dashboard.setUpdated(row.getString("fupdated"));
            dashboard.setDashboardStyle(row.getString("fstyle"));
            retList.add(dashboard);
        }
        return retList;
    }

    /**
     * Same two-step lookup as getDashboardByRelation against the cosmiceye relation and dashboard
     * tables, reading flevel in place of background image and widgets.
     */
    private List<Dashboard> getCosmiceyeDashboardByRelation(String owner) {
        List<String> idList = getDashboardsRelation(owner, true);
        if (idList.isEmpty()) {
            return new ArrayList<>();
        }
        // Placeholders are built as in the regular path, one "?" per related id.
        String placeholders = String.join(",", Collections.nCopies(idList.size(), "?"));

        //查询关联的大盘
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,ftitle,flevel,flayout,fhome,fremark,fcreated,fupdated,fstyle from t_monitor_cosmiceye_dashboard where fid in (" + placeholders + ")";
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, new ArrayList<Object>(idList)));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Dashboard> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Dashboard dashboard = new Dashboard();
            dashboard.setId(row.getString("fid"));
            dashboard.setTitle(row.getString("ftitle"));
            dashboard.setLevel(row.getString("flevel"));
            dashboard.setLayout(row.getString("flayout"));
            boolean home = ("1".equals(row.getString("fhome")) ? true : false);
            dashboard.setHome(home);
            dashboard.setRemark(row.getString("fremark"));
            dashboard.setCreated(row.getString("fcreated"));
            dashboard.setUpdated(row.getString("fupdated"));
            dashboard.setDashboardStyle(row.getString("fstyle"));
            retList.add(dashboard);
        }
        return retList;
    }

}
