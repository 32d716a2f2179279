/*
 * Handles a POST that deletes one widget by id. handle1 parses the body, requires a non-empty id,
 * then calls deleteWidget, which picks the table by request source. For the regular table it first
 * asks isUsedWidget whether any dashboard still references the id; if so, it keeps the row and
 * reports isUsed true. The status and result map are written back as JSON.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.vo.Widgets;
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

public class DeleteWidgetsHandler extends AbstractDashboardHandler {
    private static final Log log = LogFactory.getLog(SaveWidgetsHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Widgets param = ExchangeVueUtils.parseJsonFromPost(exchange, Widgets.class);
            // A missing body or an empty id gives code -1 without touching the database.
            if (param != null && StringUtils.isNotEmpty(param.getId())) {
                // The success code is set before the delete runs; if the delete throws, the catch
                // overwrites it with -1.
                response.setCode(0);
                response.setMsg("success");
                String id = param.getId();
                Map<String, String> retMap = new HashMap<>();
                retMap.put("isUsed", "false");
                deleteWidget(id, retMap, isFromCosmiceye(exchange));
                response.setData(retMap);
                // The operation log entry is written even when the widget was found in use and
                // left in place.
                OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("WidgetsHandler_1", "微件列表"), LangRes.get("WidgetsHandler_3", "删除微件列表"));
            } else {
                response.setCode(-1);
                response.setMsg("Fail. The parameter of id is necessary");
            }
        } catch (Exception e) {
            log.error("Delete widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void deleteWidget(String id, Map<String, String> retMap, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_widgets" : "t_monitor_widgets";
        // Only widgets in t_monitor_widgets are checked for use; cosmiceye widgets are deleted
        // directly.
        if (!isFromCosmiceye && isUsedWidget(id)) {
            retMap.put("isUsed", "true");
            return;
        }
        // 删除微件
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(id);
        DBRequest dbRequest = new DBRequest();
        // The table name is one of two fixed strings, so only the id is passed as a bound
        // parameter.
        String sql = String.format("delete from %s where fid=?", tableName);
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    private boolean isUsedWidget(String id) {
        DBRequest dbRequest = new DBRequest();
        String sql = "select fid from t_monitor_dashboard where fwidgets like ?";
        List<Object> paramList = new ArrayList<>(1);
        // The id is wrapped in % wildcards, so a dashboard counts as using the widget whenever its
        // fwidgets text contains the id as a substring.
        paramList.add("%" + id + "%");
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size() > 0;
    }
}
