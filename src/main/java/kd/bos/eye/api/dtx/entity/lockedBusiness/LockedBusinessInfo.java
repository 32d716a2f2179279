/*
 * Mutable holder for one locked-business record: tenant, account, xid, entity number, business id,
 * fid and creation time, all strings, each with a plain getter and setter.
 */
package kd.bos.eye.api.dtx.entity.lockedBusiness;

public class LockedBusinessInfo {

    private String fid;

    private String tenantId;

    private String accountId;

    private String xid;

    private String entityNumber;

    private String businessId;

    /**
     * Kept as text, so no date parsing or formatting happens here; whatever string is set is
     * returned unchanged.
     */
    private String createTime;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
