/*
 * Carries the pieces a PromQL statement is built from, so PromMetricQueryService can fill them
 * from one metric condition and pass them with a function expression template to
 * PromqlHelper.formatPromQL. No field is checked or derived here: topN stays as the text the
 * request supplied, and unitExp is set only when a target unit is requested.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

import java.util.Map;

/**
 * 转换prometheus语句的中间对象，用于后面转化promql语句时方便参数的输入
 *
 */
public class PromqlArgsMedia {
    private String metrics;
    private Map<String,String> labels;
    private String interval;
    private String unitExp;
    private String group;
    private String topN;

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getUnitExp() {
        return unitExp;
    }

    public void setUnitExp(String unitExp) {
        this.unitExp = unitExp;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTopN() {
        return topN;
    }

    public void setTopN(String topN) {
        this.topN = topN;
    }
}
