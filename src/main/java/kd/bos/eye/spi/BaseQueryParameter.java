/*
 * Carries the parameters of one dashboard metric query: the metric name, the start and end of the
 * time range as text, and free-form widget parameters. The times are kept as strings, and nothing
 * here parses or checks them or their order.
 */
package kd.bos.eye.spi;

import java.util.HashMap;
import java.util.Map;

/**
 * 大盘指标查询参数: 指标名(IMetricsData 扩展名), 时间范围(UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'), 微件参数
 */
public class BaseQueryParameter {

    private String metrics;
    private String startTime;
    private String endTime;
    /**
     * Starts as an empty map, so getExtensionParameter gives null only after
     * setExtensionParameter(null) has been called.
     */
    private Map<String, Object> extensionParameter = new HashMap<>();

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Map<String, Object> getExtensionParameter() {
        return extensionParameter;
    }

    public void setExtensionParameter(Map<String, Object> extensionParameter) {
        this.extensionParameter = extensionParameter;
    }
}
