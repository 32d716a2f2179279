/*
 * Pairs an average response time with its timestamp as one point in a time series.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * 某时刻的平均响应时间
 */
public class AverageRt {

    private Double averageRt;
    private Long timestamp;

    public AverageRt(Double averageRt, Long timestamp) {
        this.averageRt = averageRt;
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
