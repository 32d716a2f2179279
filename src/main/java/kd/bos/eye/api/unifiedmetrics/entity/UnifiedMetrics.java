/*
 * Groups a list of per-source metric sets under one name and a display alias, as a plain bean that
 * callers fill through setters and read back through getters.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.List;

/**
 * 按标签分类的指标
 */
public class UnifiedMetrics {
    private String name;
    private String alias;
    /**
     * Holds the list the caller passed in, and stays null until setMetrics is called.
     */
    private List<SpecificSourceMetrics> metrics;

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

    public List<SpecificSourceMetrics> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<SpecificSourceMetrics> metrics) {
        this.metrics = metrics;
    }
}
