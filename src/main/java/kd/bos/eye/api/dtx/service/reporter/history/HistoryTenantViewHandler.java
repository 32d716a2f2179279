/*
 * Returns per-tenant history statistics for a reporter query. The POST body is bound to a
 * ReporterSearchParam, and HistoryTenantViewDao fetches TenantViewDetailInfo rows. The same DAO's
 * translate then turns those rows into a second view, and both views go into one code/data/msg
 * JSON envelope.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.reporter.history.HistoryTenantViewDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.api.dtx.entity.reporter.TenantViewDetailInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class HistoryTenantViewHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        Map<String, Object> tenantDataMap = new HashMap<>();
        HistoryTenantViewDao historyTenantViewDao = new HistoryTenantViewDao();
        try {
            ReporterSearchParam reporterSearchParam = ExchangeVueUtils.parseJsonFromPost(exchange, ReporterSearchParam.class);
            List<TenantViewDetailInfo> tenantViewDetailInfos = historyTenantViewDao.getHistoryTenantViewInfos(reporterSearchParam);
            tenantDataMap.put("tenantViewDetailInfos", tenantViewDetailInfos);
            // translate works on the list just fetched, so both entries under data come from the
            // same query result. tenantViewDetailInfos holds the raw rows and tenantViewInfos
            // holds the translated form.
            tenantDataMap.put("tenantViewInfos", historyTenantViewDao.translate(tenantViewDetailInfos));
            response.put("code", 0);
            response.put("data", tenantDataMap);
            response.put("msg", "success");
        } catch (Exception e) {
            // If either DAO call throws, neither list is sent; the client gets code -1 and the
            // message.
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
