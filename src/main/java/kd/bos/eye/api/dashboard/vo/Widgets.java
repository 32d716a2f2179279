/*
 * Holds one widget: title, tips, metric name, params, used flag, chart name and type, value type
 * and timestamps. DashboardHelper seeds these from widgets.json, inserting the fields from id
 * through chart type in that order. The database sets both timestamps, and valueType is not among
 * the inserted values.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * 微件
 */
public class Widgets {

    private String id;
    private String title;
    private String tips;
    /**
     * Name of the metric this widget shows, of the kind MetricsConfigHandler lists.
     */
    private String metrics;
    private String params;
    /**
     * A primitive boolean, so a widget whose JSON lacks the flag reads as false.
     */
    private boolean used;
    private String chartName;
    private String chartType;
    private String valueType;
    private String created;
    private String updated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String getChartName() {
        return chartName;
    }

    public void setChartName(String chartName) {
        this.chartName = chartName;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
