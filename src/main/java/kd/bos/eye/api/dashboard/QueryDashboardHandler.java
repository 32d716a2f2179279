/*
 * Lists dashboards, optionally filtered by the home flag and a keyword, from either the cosmiceye
 * table or the standard table chosen by the "from" parameter. handle1 builds a WHERE clause with
 * placeholders plus a matching parameter list and passes both to getHomeDashboards. That method
 * either delegates to the cosmiceye variant or queries the standard table, turning each row into a
 * Dashboard. When DashboardLangResBundle asks for translation, titles, remarks and layouts are
 * translated before the list is written as JSON.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dashboard.lang.DashboardLangResBundle;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.QueryDashboardParam;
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

public class QueryDashboardHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(QueryDashboardHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            QueryDashboardParam queryParam = ExchangeVueUtils.parseJsonFromPost(exchange, QueryDashboardParam.class);
            List<Dashboard> retList;
            boolean isFromCosmiceye = isFromCosmiceye(exchange);
            // The filter branch runs only when home or keyword is non-empty. A null body, or both
            // fields empty, lists every row.
            if (queryParam != null && !(StringUtils.isEmpty(queryParam.getHome()) && StringUtils.isEmpty(queryParam.getKeyWord()))) {
                // Each part appends its own placeholders in the same order as params: home first,
                // then the keyword twice.
                StringBuilder condition = new StringBuilder(" where ");
                List<Object> params = new ArrayList<>(3);
                boolean flag = false;
                if (StringUtils.isNotEmpty(queryParam.getHome())) {
                    condition.append(" fhome=?");
                    params.add(queryParam.getHome());
                    flag = true;
                }
                if (StringUtils.isNotEmpty(queryParam.getKeyWord())) {
                    // For example, keyword "cpu" becomes "%cpu%" and is bound to both ftitle and
                    // fremark. Home "1" with that keyword gives " where  fhome=? and  (ftitle like
                    // ? or fremark like ?)" with params ["1", "%cpu%", "%cpu%"].
                    String word = "%" + queryParam.getKeyWord() + "%";
                    String val = " (ftitle like ? or fremark like ?)";
                    params.add(word);
                    params.add(word);
                    // Without a home condition, the keyword condition follows "where" directly
                    // with no "and".
                    condition = flag ? condition.append(" and ").append(val) : condition.append(val);
                }
                retList = getHomeDashboards(condition.toString(), params, isFromCosmiceye);
            } else {
                // An empty condition and an empty parameter list mean no WHERE clause at all.
                retList = getHomeDashboards("", new ArrayList<>(), isFromCosmiceye);
            }
            // Translation runs after the query, so the keyword filter matches the stored,
            // untranslated title and remark.
            if (DashboardLangResBundle.isNeedTranslate()) {
                for (Dashboard dashboard : retList) {
                    dashboard.setTitle(DashboardLangResBundle.translate(dashboard.getTitle()));
                    dashboard.setRemark(DashboardLangResBundle.translate(dashboard.getRemark()));
                    dashboard.setLayout(DashboardLangResBundle.translateAll(dashboard.getLayout()));
                }
            }
            response.setCode(0);
            response.setData(retList);
            response.setMsg("success");
        } catch (Exception e) {
            // Any failure returns code -1 with the exception message and no data.
            log.error("Query dashboard error：", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private List<Dashboard> getHomeDashboards(String condition, List<Object> params, boolean isFromCosmiceye) {
        if(isFromCosmiceye){
            return getHomeCosmiceyeDashboards(condition, params);
        }
        DBRequest dbRequest = new DBRequest();
        // The condition is appended straight after the table name. It either starts with a space
        // (" where ") or is empty, which keeps the SQL well-formed.
        String querySql = "select fid,ftitle,fbgimg,flayout,fwidgets,fhome,fremark,fcreated,fupdated,fstyle from " +
            "t_monitor_dashboard" + condition;
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, params));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Dashboard> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Dashboard dashboard = new Dashboard();
            dashboard.setId(row.getString("fid"));
            dashboard.setTitle(row.getString("ftitle"));
            dashboard.setBgImg(row.getString("fbgimg"));
            dashboard.setLayout(row.getString("flayout"));
            dashboard.setWidgets(row.getString("fwidgets"));
            // fhome is read as a string, and only "1" means home. Null or any other value gives
            // false.
            boolean home = "1".equals(row.getString("fhome"));
            dashboard.setHome(home);
            dashboard.setRemark(row.getString("fremark"));
            dashboard.setCreated(row.getString("fcreated"));
            dashboard.setUpdated(row.getString("fupdated"));
            dashboard.setDashboardStyle(row.getString("fstyle"));
            retList.add(dashboard);
        }
        return retList;
    }

    private List<Dashboard> getHomeCosmiceyeDashboards(String condition, List<Object> params) {
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,ftitle,flevel,flayout,fhome,fremark,fcreated,fupdated,fstyle from " +
            "t_monitor_cosmiceye_dashboard" + " " + condition;
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, params));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Dashboard> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Dashboard dashboard = new Dashboard();
            dashboard.setId(row.getString("fid"));
            dashboard.setTitle(row.getString("ftitle"));
            // Cosmiceye rows carry flevel instead of fbgimg and fwidgets, so those two Dashboard
            // fields stay unset for this source.
            dashboard.setLevel(row.getString("flevel"));
            dashboard.setLayout(row.getString("flayout"));
            boolean home = "1".equals(row.getString("fhome"));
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
