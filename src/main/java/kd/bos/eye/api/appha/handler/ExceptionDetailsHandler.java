/*
 * For one instance, walks the configured health indicators, fetches each enabled metric's latest
 * value for that instance, and lists those above the indicator's threshold. It applies the same
 * enable flag and strict greater-than test as ExceptionQueryHandler, but returns the details
 * instead of a count.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.appha.helper.Utils;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 节点异常明细：参数 instanceId（必填），该实例最新值大于阈值的启用健康指标 {metric, value, threshold, time}
 */
public class ExceptionDetailsHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String instanceId = ExchangeVueUtils.parseParameters(exchange).get("instanceId");
        ApiResponse<List<Map<String, Object>>> response = new ApiResponse<>();
        // A missing or empty instanceId returns code -1 with no data and skips every metric
        // lookup.
        if (StringUtils.isEmpty(instanceId)) {
            response.setCode(-1);
            response.setMsg("instanceId is empty");
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }
        List<Map<String, Object>> details = new ArrayList<>();
        for (Map<String, Object> indicator : HealthIndicatorConfigHelper.getIndicators()) {
            // The enable value is unboxed from the map, so each indicator must carry a non-null
            // Boolean.
            if (!(Boolean) indicator.get("enable")) {
                continue;
            }
            // A null appName means no application filter. The result is looked up by the
            // instanceId key, so a metric with no value for this instance yields null and is
            // skipped.
            MetricsResultData data = Utils.latestMetricValues((String) indicator.get("metric"), null, instanceId).get(instanceId);
            // The test is strictly greater than, so a value equal to the threshold (80 against
            // 80.0) is not listed. The threshold must be stored as a Double for the cast to work.
            if (data == null || data.getVal() <= (Double) indicator.get("threshold")) {
                continue;
            }
            Map<String, Object> detail = new LinkedHashMap<>(4);
            detail.put("metric", indicator.get("metric"));
            detail.put("value", data.getVal());
            detail.put("threshold", indicator.get("threshold"));
            detail.put("time", data.getTimestamp().getTime());
            details.add(detail);
        }
        response.setCode(0);
        response.setMsg("success");
        response.setData(details);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
