/*
 * Creates or updates a monitoring dashboard from a POSTed JSON body and replies with a JSON
 * ApiResponse. handle1 escapes title and remark, then saveDashboard routes by the request's
 * cosmiceye flag. The regular path turns a null title or background image into an empty string,
 * updates when the body carries an id or inserts under a freshly generated one, and records an
 * operation log entry. The cosmiceye path makes the same insert-or-update choice against its own
 * table without those defaults or logging. An exception in any step inside the try block is logged
 * and reported as code -1 with the message prefixed by "Exception:".
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.eye.api.dashboard.vo.Dashboard;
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
 * @Descriptions 监控大盘更新、保存
 */
public class SaveDashboardHandler extends AbstractDashboardHandler {

    private final static Log log = LogFactory.getLog(SaveDashboardHandler.class);
    private final static OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        // Parsing sits outside the try block, so anything it throws propagates out of handle1
        // instead of becoming a code -1 reply.
        Dashboard body = ExchangeVueUtils.parseJsonFromPost(exchange, Dashboard.class);
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // Only title and remark are escaped; layout, widgets and style are stored as received.
            body.setTitle(cleanXss(body.getTitle()));//避免xss注入，转义特殊字符
            body.setRemark(cleanXss(body.getRemark()));
            boolean isFromCosmiceye = isFromCosmiceye(exchange);
            saveDashboard(body, isFromCosmiceye, exchange);
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Save dashboard error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void saveDashboard(Dashboard dashboard, boolean isFromCosmiceye, HttpExchange exchange) {
        if (isFromCosmiceye) {
            saveCosmiceyeDashboard(dashboard);
            return;
        }
        // A null title or background image becomes "", so those columns are written as empty
        // strings rather than null; the body object itself is changed.
        String bgImg = dashboard.getBgImg() == null ? "" : dashboard.getBgImg();
        String title = dashboard.getTitle() == null ? "" : dashboard.getTitle();
        dashboard.setBgImg(bgImg);
        dashboard.setTitle(title);

        // A non-empty id means the dashboard already exists, so its row is updated in place and no
        // new id is generated.
        if (StringUtils.isNotEmpty(dashboard.getId())) {
            updateDashboard(dashboard);
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("DashboardHandler_1", "监控大盘"), LangRes.get("DashboardHandler_5", "修改监控大盘"));
            return;
        }
        // 插入新大盘
        String id = DB.genStringId("t_monitor_dashboard");
        // The generated id is written back into the body so the insert parameters read it from
        // there.
        dashboard.setId(id);
        List<Object> paramList = new ArrayList<>(9);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // Values are positional: the eight bound parameters fill the columns in table order, with
        // two now() timestamps between remark and style, so the parameter list must keep this
        // exact sequence.
        String sql = "insert into t_monitor_dashboard values(?,?,?,?,?,?,?,now(),now(),?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
        OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("DashboardHandler_1", "监控大盘"), LangRes.get("DashboardHandler_6", "新增监控大盘"));
    }

    /**
     * Rewrites every editable column of the row whose fid equals the body id and sets fupdated to
     * now(); the id goes last because it binds the where clause.
     */
    private void updateDashboard(Dashboard dashboard) {
        List<Object> paramList = new ArrayList<>(7);
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        paramList.add(dashboard.getId());
        String updateSql = "update t_monitor_dashboard set ftitle=?, fbgimg=?, fhome=?, flayout=?, fwidgets=?, fremark=?, fstyle=?, fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }


    /**
     * Cosmiceye counterpart of saveDashboard: the same id-based choice between update and insert,
     * but it stores level instead of background image and widgets, and it writes no operation log.
     */
    private void saveCosmiceyeDashboard(Dashboard dashboard) {
        if (StringUtils.isNotEmpty(dashboard.getId())) {
            updateCosmiceyeDashboard(dashboard);
            return;
        }

        // 插入新大盘 t_monitor_cosmiceye_dashboard
        String id = DB.genStringId("t_monitor_cosmiceye_dashboard");
        dashboard.setId(id);
        List<Object> paramList = new ArrayList<>(7);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getLevel());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // Seven bound values are followed by two now() timestamps, again relying on the table's
        // column order.
        String sql = "insert into t_monitor_cosmiceye_dashboard values(?,?,?,?,?,?,?,now(),now())";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * The parameter order mirrors the set clause, with the id last for the where clause.
     */
    private void updateCosmiceyeDashboard(Dashboard dashboard) {
        List<Object> paramList = new ArrayList<>(7);
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getLevel());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        paramList.add(dashboard.getId());
        String updateSql = "update t_monitor_cosmiceye_dashboard set ftitle=?, flevel=?, fhome=?, flayout=?, fremark=?, fstyle=?, fupdated=now() where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Replaces quotes, angle brackets and slashes with HTML entities; null or empty input is
     * returned unchanged. For example "</b>" becomes "&lt;/b>", then "&lt;/b&gt;", and finally
     * "&lt;&#x2f;b&gt;".
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            // The slash replacement runs last, and none of the entities produced before it contain
            // a slash, so they are not altered again.
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }

}
