/*
 * Reads metrics from Elasticsearch in two forms: ready-made result rows, or a raw search response
 * where the caller supplies the aggregations and the condition adds the time and instance filters.
 */
package kd.bos.eye.api.dashboard.metrics.dao;

import java.util.List;

import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public interface IMetricsEsDao {

    /**
     * 按时间范围查询某指标的数据(按时间升序)
     */
    List<MetricsResultData> queryMetricsRange(MetricsCondition condition);

    /**
     * 按时间范围及实例过滤, 使用调用方的聚合查询
     */
    SearchResponse queryMetricsRange(MetricsCondition condition, SearchSourceBuilder sourceBuilder);
}
