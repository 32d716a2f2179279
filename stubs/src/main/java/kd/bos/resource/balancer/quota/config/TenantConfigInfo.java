// Stand-in for the platform's kd.bos.resource.balancer.quota.config.TenantConfigInfo: one account's share of one resource.
package kd.bos.resource.balancer.quota.config;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

public class TenantConfigInfo {

    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;
    private String resourceName;
    private String accountId;
    private String tenantId;
    private String accountName;
    private int weight;
    private int priority;
    private int maxQueueSize;
    private int minProportion;
    private int baseWeight;
    private int baseQueueSize;
    private int proportion;

    public TenantConfigInfo() {
    }

    public TenantConfigInfo(String resourceName, String accountId) {
        this.resourceName = resourceName;
        this.accountId = accountId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public int getMinProportion() {
        return minProportion;
    }

    public void setMinProportion(int minProportion) {
        this.minProportion = minProportion;
    }

    public int getBaseWeight() {
        return baseWeight;
    }

    public void setBaseWeight(int baseWeight) {
        this.baseWeight = baseWeight;
    }

    public int getBaseQueueSize() {
        return baseQueueSize;
    }

    public void setBaseQueueSize(int baseQueueSize) {
        this.baseQueueSize = baseQueueSize;
    }

    public int getProportion() {
        return proportion;
    }

    public void setProportion(int proportion) {
        this.proportion = proportion;
    }
}
