/*
 * Adds or removes one link between an owner and a dashboard, driven by a POSTed JSON relation, and
 * replies with a JSON ApiResponse. handle1 requires both owner and dashboard id, then picks the
 * cosmiceye or regular relation table from the request flag. It inserts when type is 1 and deletes
 * otherwise, writing an operation log entry either way. An exception in any step inside the try
 * block is logged and answered with code -1.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.eye.api.dashboard.vo.DashboardRelation;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Descriptions 保存大盘关联关系
 */
public class SaveDashboardRelationHandler extends AbstractDashboardHandler {

    private final static Log log = LogFactory.getLog(SaveDashboardRelationHandler.class);
    private final static OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        // Parsing sits outside the try block, so anything it throws leaves handle1 rather than
        // producing a code -1 reply.
        DashboardRelation body = ExchangeVueUtils.parseJsonFromPost(exchange, DashboardRelation.class);
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // Both fields are needed by either branch: the insert stores them and the delete
            // matches on them.
            if (body == null || StringUtils.isEmpty(body.getOwner()) || StringUtils.isEmpty(body.getDashboardId())) {
                response.setCode(-1);
                response.setMsg("error: The parameter is missing");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            boolean isFromCosmiceye = isFromCosmiceye(exchange);

            // type为1表示新增关联关系，否则删除关联关系
            if (1 == body.getType()) {
                saveDashboardRelation(body, isFromCosmiceye);
                OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("DashboardHandler_1", "监控大盘"), LangRes.get("DashboardHandler_7", "新增大盘关联关系"));
            } else {
                // Any type other than 1 takes this branch, so the delete needs only owner and
                // dashboard id from the body.
                deleteDashboardRelation(body.getOwner(), body.getDashboardId(), isFromCosmiceye);
                OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("DashboardHandler_1", "监控大盘"), LangRes.get("DashboardHandler_8", "删除大盘关联关系"));
            }

            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Save dashboard relation error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Inserts one relation row with a newly generated id, the owner, the dashboard id and the sort
     * value from the body. The four values are positional and must follow the table's column
     * order.
     */
    private void saveDashboardRelation(DashboardRelation relation, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";
        String id = DB.genStringId(tableName);
        relation.setId(id);
        List<Object> paramList = new ArrayList<>(4);
        paramList.add(relation.getId());
        paramList.add(relation.getOwner());
        paramList.add(relation.getDashboardId());
        paramList.add(relation.getSort());

        // The table name is one of two fixed literals, so only the row values are bound as
        // parameters.
        String sql = String.format("insert into %s values(?,?,?,?)", tableName);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * Deletes every row in the chosen relation table that matches both owner and dashboard id; a
     * pair with no rows leaves the table as it was.
     */
    private void deleteDashboardRelation(String owner, String dashboardId, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(owner);
        paramList.add(dashboardId);
        DBRequest dbRequest = new DBRequest();
        String sql = String.format("delete from %s where fowner=? and fdashboard=?", tableName);
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

}
