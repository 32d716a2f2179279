/*
 * Holds shared helpers for the health endpoints: a Jackson mapper that understands java.time
 * types, and a lookup of each instance's latest value of one ES metric. The lookup queries a short
 * time window and keeps one result per instance.
 */
package kd.bos.eye.api.appha.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;

public class Utils {

    /**
     * 支持 java.time（LocalDateTime 等）的 JSON 转换
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    /**
     * 指标在ES指标索引中每个实例的最新值（同仪表盘的微服务状态，从当前时间回溯30秒）；appName、instanceId 为空时不过滤
     */
    public static Map<String, MetricsResultData> latestMetricValues(String metric, String appName, String instanceId) {
        MetricsCondition condition = new MetricsCondition();
        condition.setAppName(appName);
        condition.setInstanceId(instanceId);
        condition.setMetrics(metric);
        condition.setIncludeFieldsResult(new String[0]);
        condition.setPageSize(10000);
        condition.setEnd(new Date());
        // Start is derived from end, 30000 ms earlier, so both bounds come from one clock reading;
        // at most 10000 rows are requested.
        condition.setStart(new Date(condition.getEnd().getTime() - 30_000L));
        List<MetricsResultData> dataList = new IMetricsEsDaoImpl().queryMetricsRange(condition);
        // 按时间升序，后者覆盖前者
        Map<String, MetricsResultData> latest = new LinkedHashMap<>();
        for (MetricsResultData data : dataList) {
            // Keyed by instanceId. With points at now-25s and now-5s for one instance, the now-5s
            // entry remains, and an instance with no point in the window is absent from the map.
            latest.put(data.getInstanceId(), data);
        }
        return latest;
    }
}
