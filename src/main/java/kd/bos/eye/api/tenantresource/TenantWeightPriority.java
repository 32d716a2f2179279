/*
 * Weight and priority settings for one account, used as a mutable bean. New instances start with
 * weight 10, priority 1 and proportion 0. The one-argument constructor sets only the account id
 * and keeps those defaults, while id, account name and tenant id stay null.
 */
package kd.bos.eye.api.tenantresource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * 租户（账套）默认的权重和优先级
 */
public class TenantWeightPriority {

    private static final int DEFAULT_WEIGHT = 10;
    private static final int DEFAULT_PRIORITY = 1;

    /**
     * ToStringSerializer writes the Long id as a JSON string such as "123" instead of a number,
     * keeping every digit for readers that parse JSON numbers as doubles.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;
    private String accountId;
    private String accountName;
    private String tenantId;
    private int weight = DEFAULT_WEIGHT;
    private int priority = DEFAULT_PRIORITY;
    /**
     * Has no named default like weight and priority, so it stays 0 until set.
     */
    private int proportion;

    public TenantWeightPriority() {
    }

    public TenantWeightPriority(String accountId) {
        this.accountId = accountId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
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

    public int getProportion() {
        return proportion;
    }

    public void setProportion(int proportion) {
        this.proportion = proportion;
    }
}
