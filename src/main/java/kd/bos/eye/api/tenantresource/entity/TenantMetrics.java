/*
 * Mutable bean holding one sample on one node. It carries identifying strings (ip, accountId,
 * resourceName, appName), a time kept both as a numeric timestamp and as an x-axis label string,
 * and three counters. Every field is a boxed or reference type, so anything never set reads as
 * null rather than zero.
 */
package kd.bos.eye.api.tenantresource.entity;

/**
 * 多租户资源指标：某节点某资源某账套在一个时间点的活跃/等待/拒绝数
 */
public class TenantMetrics {

    private String ip;

    private String accountId;

    private String resourceName;

    private String appName;

    private Long timestamp;

    /**
     * Label for the chart axis, stored separately from timestamp. Nothing in this class derives
     * one value from the other, so they must be kept consistent by whoever fills them.
     */
    private String xAxis;

    /**
     * The counters are Integer, so a count that was never set is null. Code that adds or compares
     * them must unbox with a null check.
     */
    private Integer active;

    private Integer waiting;

    private Integer rejected;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getxAxis() {
        return xAxis;
    }

    public void setxAxis(String xAxis) {
        this.xAxis = xAxis;
    }

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public Integer getWaiting() {
        return waiting;
    }

    public void setWaiting(Integer waiting) {
        this.waiting = waiting;
    }

    public Integer getRejected() {
        return rejected;
    }

    public void setRejected(Integer rejected) {
        this.rejected = rejected;
    }
}
