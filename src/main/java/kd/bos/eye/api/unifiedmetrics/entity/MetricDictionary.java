/*
 * Mutable bean describing one metric: its item key, display name, category tag, unit, a list of
 * graph identifiers and the parameters it takes as MetricParam entries. Both lists are null until
 * set.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.List;

/**
 * 指标字典
 */
public class MetricDictionary {
    private String item;
    private String name;
    private String tag;
    private String unit;
    /**
     * Graph entries are free-form strings; nothing here limits their values.
     */
    private List<String> graph;
    private List<MetricParam> params;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public List<String> getGraph() {
        return graph;
    }

    public void setGraph(List<String> graph) {
        this.graph = graph;
    }

    public List<MetricParam> getParams() {
        return params;
    }

    public void setParams(List<MetricParam> params) {
        this.params = params;
    }
}
