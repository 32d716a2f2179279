/*
 * Holds the query settings of one metric inside QueryCondition's list. Every field is a String
 * except params, and none has a default, so each getter returns null until its setter is called.
 * Nothing here parses or checks the values; whatever reads a condition must handle nulls and text
 * that is not in the form it expects.
 */
package kd.bos.eye.spi;

import java.util.Map;

/**
 * 单个指标的查询条件
 */
public class MetricsCondition {

    private String id;
    private String metric;
    private String func;
    private String valueType;
    private String sourceUnit;
    private String targetUnit;
    /**
     * params is the only structured field; the map passed to setParams is stored as it is, so
     * later changes the caller makes to it show through here.
     */
    private Map<String, String> params;
    private String group;
    /**
     * top is text, not a number, so a reader that needs a count must parse it and decide what null
     * or non-numeric text means.
     */
    private String top;
    private String queryType;
    private String query;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getSourceUnit() {
        return sourceUnit;
    }

    public void setSourceUnit(String sourceUnit) {
        this.sourceUnit = sourceUnit;
    }

    public String getTargetUnit() {
        return targetUnit;
    }

    public void setTargetUnit(String targetUnit) {
        this.targetUnit = targetUnit;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
