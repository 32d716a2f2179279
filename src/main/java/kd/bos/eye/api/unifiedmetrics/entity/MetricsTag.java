/*
 * Name and alias of one metric category tag: the same shape as MetricParam, but a separate type.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

/**
 * 指标分类标签
 */
public class MetricsTag {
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
