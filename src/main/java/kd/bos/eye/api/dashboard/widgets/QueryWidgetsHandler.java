/*
 * Lists widgets for the dashboard editor. handle1 reads an optional id and keyword from the POST
 * body, and getWidgets chooses between the regular and the cosmiceye widget tables by request
 * source. Each row is mapped into a Widgets object. When the language bundle asks for it, titles
 * and params are translated before the list is returned as JSON. The two tables hold different
 * columns, so each has its own query and mapping.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.lang.DashboardLangResBundle;
import kd.bos.eye.api.dashboard.vo.BaseParam;
import kd.bos.eye.api.dashboard.vo.Widgets;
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

public class QueryWidgetsHandler extends AbstractDashboardHandler {
    private static final Log log = LogFactory.getLog(QueryWidgetsHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            BaseParam param = ExchangeVueUtils.parseJsonFromPost(exchange, BaseParam.class);
            // These defaults keep the query unfiltered when the body is absent: both stay empty
            // and getWidgets returns every row.
            String id = "";
            String keyword = "";
            if (param != null) {
                id = param.getId();
                keyword = param.getKeyword();
            }
            List<Widgets> retList = getWidgets(id, keyword, isFromCosmiceye(exchange));
            // Translation runs over the loaded list, so only the response changes and the stored
            // values stay untranslated.
            if (DashboardLangResBundle.isNeedTranslate()) {
                for (Widgets widget : retList) {
                    widget.setTitle(DashboardLangResBundle.translateAll(widget.getTitle()));
                    widget.setParams(DashboardLangResBundle.translateAll(widget.getParams()));
                }
            }
            response.setCode(0);
            response.setData(retList);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Query widgets error：", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private List<Widgets> getWidgets(String id, String keyword, boolean isFromCosmiceye) {
        if (isFromCosmiceye) {
            return getCosmiceyeWidgets(id, keyword);
        }
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,ftitle,ftips,fmetrics,fparams,fused,fchartname,fcharttype,fcreated,fupdated from t_monitor_widgets";
        List<Object> paramList = new ArrayList<>(1);
        // The id filter wins over the keyword. With id "42" and keyword "cpu", only fid=42 is
        // queried; with just "cpu", the title must contain cpu; with neither, all rows come back.
        if (StringUtils.isNotEmpty(id)) {
            querySql = querySql + " where fid=?";
            paramList.add(id);
        } else if (StringUtils.isNotEmpty(keyword)) {
            querySql = querySql + " where ftitle like ?";
            // The keyword is wrapped in % wildcards for a contains match, and any % or _ typed
            // inside it also act as wildcards.
            paramList.add("%" + keyword + "%");
        }
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Widgets> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Widgets widgets = new Widgets();
            widgets.setId(row.getString("fid"));
            widgets.setTitle(row.getString("ftitle"));
            widgets.setTips(row.getString("ftips"));
            widgets.setMetrics(row.getString("fmetrics"));
            widgets.setParams(row.getString("fparams"));
            // fused is read as text; only "1" maps to true, so "0", null or any other value reads
            // as not used.
            boolean used = "1".equals(row.getString("fused"));
            widgets.setUsed(used);
            widgets.setChartName(row.getString("fchartname"));
            widgets.setChartType(row.getString("fcharttype"));
            widgets.setCreated(row.getString("fcreated"));
            widgets.setUpdated(row.getString("fupdated"));
            retList.add(widgets);
        }
        return retList;
    }

    /**
     * Applies the same filter rules as getWidgets, but over t_monitor_cosmiceye_widgets. That
     * table has no tips or params columns and adds a value type, so tips and params stay unset on
     * the returned objects.
     */
    private List<Widgets> getCosmiceyeWidgets(String id, String keyword) {
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid,ftitle,fmetrics,fused,fchartname,fcharttype,fvaluetype,fcreated,fupdated from t_monitor_cosmiceye_widgets";
        List<Object> paramList = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(id)) {
            querySql = querySql + " where fid=?";
            paramList.add(id);
        } else if (StringUtils.isNotEmpty(keyword)) {
            querySql = querySql + " where ftitle like ?";
            paramList.add("%" + keyword + "%");
        }
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, paramList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Widgets> retList = new ArrayList<>(result.size());
        for (Result row : result) {
            Widgets widgets = new Widgets();
            widgets.setId(row.getString("fid"));
            widgets.setTitle(row.getString("ftitle"));
            widgets.setMetrics(row.getString("fmetrics"));
            boolean used = "1".equals(row.getString("fused"));
            widgets.setUsed(used);
            widgets.setChartName(row.getString("fchartname"));
            widgets.setChartType(row.getString("fcharttype"));
            widgets.setValueType(row.getString("fvaluetype"));
            widgets.setCreated(row.getString("fcreated"));
            widgets.setUpdated(row.getString("fupdated"));
            retList.add(widgets);
        }
        return retList;
    }
}
