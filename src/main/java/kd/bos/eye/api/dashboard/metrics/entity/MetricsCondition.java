/*
 * Condition for queries on the daily metrics indices, adding application, instance and metric
 * filters to the base ES condition.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import java.util.Locale;

import kd.bos.eye.api.dashboard.es.AbstractEsCondition;
import kd.bos.instance.Instance;

/**
 * 指标查询条件, 索引: {集群名}-metrics-yyyy-MM-dd
 */
public class MetricsCondition extends AbstractEsCondition {

    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    private String appName;
    private String instanceId;
    private String metrics;
    private int realDelayTime;

    public MetricsCondition() {
        // Elasticsearch index names must be lowercase, and Locale.ENGLISH keeps the case mapping
        // the same under any default locale; cluster Prod gives the prefix prod-metrics-.
        setIndexPre(Instance.getClusterName().toLowerCase(Locale.ENGLISH).concat(METRIC_INDEX_KEYWORD));
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public void setRealDelayTime(int realDelayTime) {
        this.realDelayTime = realDelayTime;
    }
}
