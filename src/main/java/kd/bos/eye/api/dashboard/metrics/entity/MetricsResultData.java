/*
 * One point of a metric series, built by the ES DAO from a search hit: its timestamp and numeric
 * value, plus the instance id and application name it came from. There are no setters, so values
 * stay as constructed.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import java.util.Date;

/**
 * 指标查询结果: 一条指标文档的时间、实例及指标值
 */
public class MetricsResultData {

    private Date timestamp;
    private double val;
    private String instanceId;
    private String appName;

    public MetricsResultData(Date timestamp, double val, String instanceId, String appName) {
        this.timestamp = timestamp;
        this.val = val;
        this.instanceId = instanceId;
        this.appName = appName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public double getVal() {
        return val;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAppName() {
        return appName;
    }
}
