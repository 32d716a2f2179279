/*
 * Search criteria for locked-business records: tenant, account, xid and business id as strings,
 * plus an array of fids.
 */
package kd.bos.eye.api.dtx.entity.lockedBusiness;

public class LockedBusinessSearchParam {

    private String tenantId;

    private String accountId;

    private String xid;

    private String businessId;

    private String[] fids;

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

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String[] getFids() {
        return fids;
    }

    /**
     * The array is stored as given and returned without copying, so later changes the caller makes
     * to it show through getFids.
     */
    public void setFids(String[] fids) {
        this.fids = fids;
    }
}
