/*
 * Deletes one dashboard by id unless a relation row still refers to it. handle1 parses the posted
 * JSON into a Dashboard, requires a non-empty id, and calls deleteDashboard. That method picks
 * either the cosmiceye tables or the standard tables from the request's "from" parameter. If
 * isUsedDashboard finds any relation row, nothing is deleted and isUsed is set to "true".
 * Otherwise the row is deleted and an operation log entry is written. Both outcomes return code 0,
 * so clients must read isUsed to tell them apart.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class DeleteDashboardHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(DeleteDashboardHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Dashboard param = ExchangeVueUtils.parseJsonFromPost(exchange, Dashboard.class);
            if (param != null && StringUtils.isNotEmpty(param.getId())) {
                response.setCode(0);
                response.setMsg("success");
                String id = param.getId();
                Map<String, String> retMap = new HashMap<>(1);
                // Defaults to "false" so a completed delete reports it as it is. deleteDashboard
                // changes it only when deletion is blocked.
                retMap.put("isUsed", "false");
                deleteDashboard(id, retMap, isFromCosmiceye(exchange), exchange);
                response.setData(retMap);
            } else {
                response.setCode(-1);
                response.setMsg("Fail. The parameter of id is necessary");
            }
        } catch (Exception e) {
            // Parse, query and delete failures all end as code -1 with the exception message, and
            // the JSON response is still written below.
            log.error("Delete widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void deleteDashboard(String id, Map<String, String> retMap, boolean isFromCosmiceye, HttpExchange exchange) {
        // The table name comes only from the two literals here, and the id is passed as a bind
        // parameter rather than formatted into the SQL.
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_dashboard" : "t_monitor_dashboard";
        if(isUsedDashboard(id, isFromCosmiceye)){
            retMap.put("isUsed", "true");
            return;
        }
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(id);
        DBRequest dbRequest = new DBRequest();
        String sql = String.format("delete from %s where fid=?", tableName);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(sql, paramList));
        // Runs only after the relation check has found no rows. An id that matches no dashboard
        // still passes through here without error.
        MetadataFactory.getStatement().executeDelete(dbRequest);
        // Reached only when the delete call returns, since the early return for dashboards in use
        // skips it. It is written even if no row matched the id.
        OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("DashboardHandler_1", "监控大盘"),
            LangRes.get("DashboardHandler_2", "删除监控大盘"));
    }

    private boolean isUsedDashboard(String id, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";
        DBRequest dbRequest = new DBRequest();
        String sql = String.format("select fid from %s where fdashboard=?",tableName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, Collections.singletonList(id)));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        // Any single row counts. For example, one relation row whose fdashboard equals the id is
        // enough to block deletion.
        if(result.size() > 0){
            return true;
        }else{
            return false;
        }
    }
}
