/*
 * Counts, per instance, how many enabled health indicators currently exceed their threshold. For
 * each enabled indicator it fetches the latest values across instances, optionally limited to
 * appName, and increments a counter in a map keyed by instanceId. The entry is created on an
 * instance's first breach, so instances with no breach never appear.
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

/**
 * 节点异常信息：参数 appName（可空）。按启用的健康指标（/eye/indicatorConfig），最新值大于阈值的指标数即该实例的异常数；
 * 返回有异常的实例 {appName, instanceId, exceptionCount}，明细见 /eye/exceptionDatails
 */
public class ExceptionQueryHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
        for (Map<String, Object> indicator : HealthIndicatorConfigHelper.getIndicators()) {
            if (!(Boolean) indicator.get("enable")) {
                continue;
            }
            // Unboxed once per indicator, so the map value must be a Double.
            double threshold = (Double) indicator.get("threshold");
            for (MetricsResultData data : Utils.latestMetricValues((String) indicator.get("metric"), params.get("appName"), null).values()) {
                // A value equal to the threshold does not count; only a strictly greater value
                // does.
                if (data.getVal() <= threshold) {
                    continue;
                }
                // LinkedHashMap keeps instances in the order of their first breach, and appName is
                // taken from the first breaching data row.
                Map<String, Object> node = nodes.computeIfAbsent(data.getInstanceId(), id -> {
                    Map<String, Object> n = new LinkedHashMap<>(4);
                    n.put("appName", data.getAppName());
                    n.put("instanceId", id);
                    n.put("exceptionCount", 0);
                    return n;
                });
                // For example, an instance that exceeds two of three enabled indicators ends with
                // exceptionCount 2.
                node.put("exceptionCount", (Integer) node.get("exceptionCount") + 1);
            }
        }
        ApiResponse<List<Map<String, Object>>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        // Copies the map values into a list, so the data is an array of node maps rather than an
        // object keyed by instance.
        response.setData(new ArrayList<>(nodes.values()));
        writeJson(JSONUtils.toString(response), exchange);
    }
}
