/*
 * Groups a time range, a step and a list of MetricsCondition into one query. start and end are
 * primitive longs that are 0 until set, and nothing here checks their order.
 */
package kd.bos.eye.spi;

import java.util.List;

/**
 * 性能指标查询条件: 时间范围(秒)、步长、指标列表
 */
public class QueryCondition {

    private long start;
    private long end;
    private String step;
    private List<MetricsCondition> metrics;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public List<MetricsCondition> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<MetricsCondition> metrics) {
        this.metrics = metrics;
    }
}
