/*
 * Serves the health-indicator config page by parsing each POST body as a JSON map. Only when
 * requestType is "save" does it validate the metric, update its threshold and enable flag through
 * HealthIndicatorConfigHelper, and write an operation log. Any request, save or not, is then
 * answered with the full indicator list read back from the table. Any exception becomes code -1
 * with its message, and the JSON reply is written in both cases.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 应用健康指标配置（同统一配置页的 query/save）：POST {requestType:"query"} 返回所有指标 [{metric, threshold, enable}]；
 * {requestType:"save", metric, threshold, enable} 修改已有指标的阈值与启用，记操作日志后返回所有指标
 */
public class HealthIndicatorConfigHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final String SAVE = "save";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<?, ?> param = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
            if (param != null && SAVE.equals(param.get("requestType"))) {
                String metric = (String) param.get("metric");
                // A missing metric, or one with no stored row, is rejected, so save only edits
                // existing indicators and never creates one.
                if (metric == null || HealthIndicatorConfigHelper.getIndicator(metric) == null) {
                    throw new KDException(BosErrorCode.bOS, String.format("The indicator: %s does not exist", metric));
                }
                // The value is stringified first so a JSON number or string both parse, e.g. 80 or
                // "80" give 80.0. An absent threshold becomes "null", fails to parse and ends in
                // the -1 reply.
                double threshold = Double.parseDouble(String.valueOf(param.get("threshold")));
                // Only a JSON boolean false disables the indicator; an absent enable or any other
                // value keeps it enabled.
                boolean enable = !Boolean.FALSE.equals(param.get("enable"));
                HealthIndicatorConfigHelper.updateIndicator(metric, threshold, enable);
                OPLOGGER.opLog(exchange, OpType.EDIT, "Health indicator config",
                        "Modify indicator " + metric + ": threshold=" + threshold + ", enable=" + enable);
            }
            response.setData(HealthIndicatorConfigHelper.getIndicators());
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
