/*
 * Pairs a throughput value with its timestamp; both may be null, and only the timestamp has a
 * getter.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * 某时刻的吞吐量
 */
public class Throughput {

    private Double throughput;
    private Long timestamp;

    public Throughput(Double throughput, Long timestamp) {
        this.throughput = throughput;
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
