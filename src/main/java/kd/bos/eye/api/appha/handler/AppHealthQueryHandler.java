/*
 * Reads the latest nodehealth value per instance through Utils.latestMetricValues, filtered by the
 * optional appName and instanceId. Each value becomes a map with the numeric level, a localized
 * label and the timestamp's getTime() value, and the list of maps is returned in a success
 * envelope.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appha.helper.Utils;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 应用健康状态查询：参数 appName、instanceId（可空），各实例最新上报的微服务状态 kd.metrics.mservice.nodehealth
 * （0：初始化  10：健康  40：繁忙  100：过载  其他：错误，同仪表盘的 ServiceHealthHandler，此处返回JSON）
 */
public class AppHealthQueryHandler extends AbstractHttpHandler {

    /**
     * Metric name passed to latestMetricValues; each returned value is one of the health levels
     * decoded by getHealthInfo.
     */
    private static final String NODE_HEALTH = "kd.metrics.mservice.nodehealth";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        List<Map<String, Object>> list = new ArrayList<>();
        // Only the map's values are used, giving one entry per instance key returned by the
        // helper.
        for (MetricsResultData data : Utils.latestMetricValues(NODE_HEALTH, params.get("appName"), params.get("instanceId")).values()) {
            Map<String, Object> health = new LinkedHashMap<>(8);
            health.put("appName", data.getAppName());
            health.put("instanceId", data.getInstanceId());
            // The double value is truncated to an int before both output and label lookup. For
            // example, 40.0 and 40.9 both become 40.
            health.put("value", (int) data.getVal());
            health.put("health", getHealthInfo((int) data.getVal()));
            health.put("time", data.getTimestamp().getTime());
            list.add(health);
        }
        ApiResponse<List<Map<String, Object>>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(list);
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Matches exact levels only, so any other value, such as 20, maps to the Error label. LangRes
     * supplies the localized text and falls back to the English default.
     */
    private static String getHealthInfo(int level) {
        switch (level) {
            case 0:
                return LangRes.get("ServiceHealthHandler_3", "Initialize");
            case 10:
                return LangRes.get("ServiceHealthHandler_4", "Healthy");
            case 40:
                return LangRes.get("ServiceHealthHandler_5", "Busy");
            case 100:
                return LangRes.get("ServiceHealthHandler_6", "Overload");
            default:
                return LangRes.get("ServiceHealthHandler_7", "Error");
        }
    }
}
