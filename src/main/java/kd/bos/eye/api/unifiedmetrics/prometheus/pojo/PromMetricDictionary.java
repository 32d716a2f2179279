/*
 * Holds the two lists read from the Prometheus metric dictionary file. One holds metrics defined
 * only for this source, and the other holds entries that map common dictionary item keys to
 * Prometheus metric names; PromMetricMetaReader merges both into its catalogue.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

import java.util.List;

import kd.bos.eye.api.unifiedmetrics.entity.MetricDictionary;

/**
 * prometheus指标字典包装对象
 *
 */
public class PromMetricDictionary {
    private List<MetricDictionary> customMetrics;
    private List<PromItem> commonMetrics;

    public List<MetricDictionary> getCustomMetrics() {
        return customMetrics;
    }

    public void setCustomMetrics(List<MetricDictionary> customMetrics) {
        this.customMetrics = customMetrics;
    }

    public List<PromItem> getCommonMetrics() {
        return commonMetrics;
    }

    public void setCommonMetrics(List<PromItem> commonMetrics) {
        this.commonMetrics = commonMetrics;
    }
}
