/*
 * Name and display alias of one metric parameter; both are mutable strings and null until set.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

/**
 * 指标参数（标签）
 */
public class MetricParam {
    private String name;
    private String alias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
