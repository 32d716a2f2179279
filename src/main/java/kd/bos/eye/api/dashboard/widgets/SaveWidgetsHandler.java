/*
 * Creates or updates a widget from a POST body. handle1 escapes the title and tips, seeds a result
 * map already attached to the response, and calls saveWidgets, which picks the cosmiceye or
 * regular table by request source. A non-empty id means update; otherwise a duplicate-title check
 * comes before an insert with a newly generated id. Duplicates are reported through
 * isDuplicateWidget in the shared map, not as an error code.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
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

public class SaveWidgetsHandler extends AbstractDashboardHandler {
    private static final Log log = LogFactory.getLog(SaveWidgetsHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Widgets body = ExchangeVueUtils.parseJsonFromPost(exchange, Widgets.class);
            Map<String, String> ret = new HashMap<>();
            // Escaping happens before saving, so the stored title and tips, and the title used in
            // the duplicate check, are the escaped forms; "a<b" is stored and compared as
            // "a&lt;b".
            body.setTitle(cleanXss(body.getTitle()));
            body.setTips(cleanXss(body.getTips()));
            ret.put("isDuplicateWidget", "false");
            // The map is attached before saving, so the isDuplicateWidget flag set inside
            // saveWidgets reaches the client without further wiring.
            response.setData(ret);
            this.saveWidgets(body, ret, isFromCosmiceye(exchange));
            response.setCode(0);
            response.setMsg("success");
            // The log entry is recorded as ADD whether the request inserted, updated or was turned
            // away as a duplicate.
            OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("WidgetsHandler_1", "微件列表"), LangRes.get("WidgetsHandler_5", "新增微件列表"));
        } catch (Exception e) {
            log.error("Save widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void saveWidgets(Widgets widget, Map<String, String> ret, boolean isFromCosmiceye) {
        if (isFromCosmiceye) {
            saveCosmiceyeWidgets(widget, ret);
            return;
        }
        // Updates skip the duplicate check, so renaming a widget to a title that already exists is
        // accepted.
        if (StringUtils.isNotEmpty(widget.getId())) {
            updateWidgets(widget);
            return;
        }
        // A duplicate means a row with exactly the same title already exists; the response still
        // carries code 0, with isDuplicateWidget true, and nothing is inserted.
        if (isDuplicateWidgets(widget, false)) {
            ret.put("isDuplicateWidget", "true");
            return;
        }
        widget.setId(DB.genStringId("t_monitor_widgets"));
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(widget.getId());
        paramList.add(widget.getTitle());
        paramList.add(widget.getTips());
        paramList.add(widget.getMetrics());
        paramList.add(widget.getParams());
        paramList.add(widget.isUsed());
        paramList.add(widget.getChartName());
        paramList.add(widget.getChartType());
        // The insert names no columns, so the eight bound values and the two now() timestamps must
        // follow the table's column order: id, title, tips, metrics, params, used, chart name,
        // chart type, created, updated.
        String sql = "insert into t_monitor_widgets values(?,?,?,?,?,?,?,?,now(),now())";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private void updateWidgets(Widgets widget) {
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(widget.getTitle());
        paramList.add(widget.getTips());
        paramList.add(widget.getMetrics());
        paramList.add(widget.getParams());
        paramList.add(widget.isUsed());
        paramList.add(widget.getChartName());
        paramList.add(widget.getChartType());
        // The id goes last because it binds the where-clause placeholder that follows the seven
        // set values.
        paramList.add(widget.getId());
        String updateSql =
                "update t_monitor_widgets set ftitle=?, ftips=?, fmetrics=?, fparams=?, fused=?, fchartname=?, fcharttype=?, "
                        + "fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Follows the same create-or-update flow for the cosmiceye table, which stores a value type
     * instead of tips and params.
     */
    private void saveCosmiceyeWidgets(Widgets widget, Map<String, String> ret) {
        if (StringUtils.isNotEmpty(widget.getId())) {
            updateCosmiceyeWidgets(widget);
            return;
        }
        if (isDuplicateWidgets(widget, true)) {
            ret.put("isDuplicateWidget", "true");
            return;
        }
        widget.setId(DB.genStringId("t_monitor_cosmiceye_widgets"));
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(widget.getId());
        paramList.add(widget.getTitle());
        paramList.add(widget.getMetrics());
        paramList.add(widget.isUsed());
        paramList.add(widget.getChartName());
        paramList.add(widget.getChartType());
        paramList.add(widget.getValueType());
        // The seven bound values plus two timestamps must match the column order of
        // t_monitor_cosmiceye_widgets.
        String sql = "insert into t_monitor_cosmiceye_widgets values(?,?,?,?,?,?,?,now(),now())";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private void updateCosmiceyeWidgets(Widgets widget) {
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(widget.getTitle());
        paramList.add(widget.getMetrics());
        paramList.add(widget.isUsed());
        paramList.add(widget.getChartName());
        paramList.add(widget.getChartType());
        paramList.add(widget.getValueType());
        paramList.add(widget.getId());
        String updateSql =
                "update t_monitor_cosmiceye_widgets set ftitle=?, fmetrics=?, fused=?, fchartname=?, fcharttype=?, fvaluetype=?, "
                        + "fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Looks for an exact match on ftitle in the chosen table; any returned row makes this true.
     */
    public boolean isDuplicateWidgets(Widgets widgets, boolean isFromCosmiceye) {
        String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_widgets" : "t_monitor_widgets";
        DBRequest dbRequest = new DBRequest();
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(widgets.getTitle());
        String sql = String.format("select ftitle from %s where ftitle=?", tableName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size() > 0;
    }

    /**
     * Replaces quote, angle-bracket and slash characters with HTML entities in turn, so "</b>"
     * becomes "&lt;&#x2f;b&gt;". Null or empty input is returned unchanged.
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }
}
