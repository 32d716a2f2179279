/*
 * Resolves the reader that supplies metric metadata and the service that runs metric queries,
 * either by default or by a metric storage type string; handlers call these before provide() or
 * query().
 */
package kd.bos.eye.api.unifiedmetrics;

import kd.bos.eye.spi.MetricQueryService;

public interface MetricSpiServiceLoader {
    /**
     * 加载默认的元数据描述提供类
     */
    MetricMetaReader loadMetaReader();

    /**
     * 加载指定元数据描述提供类
     * @param metricStorageType 指标存储类型
     */
    MetricMetaReader loadMetaReader(String metricStorageType);
    /**
     * 加载默认的指标查询service
     */
    MetricQueryService loadQueryService();

    /**
     * 加载指定指标查询service
     * @param metricStorageType 指标存储类型
     */
    MetricQueryService loadQueryService(String metricStorageType);
}
