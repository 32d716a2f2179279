/*
 * Chart data for line and table charts: the base chart fields plus the unit of the values and the
 * metric name they came from.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import kd.bos.eye.spi.BaseChartData;

/**
 * 曲线/表格图表数据, 带单位及指标名
 */
public class ExtChartData extends BaseChartData {

    private String unit;
    private String metrics;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }
}
