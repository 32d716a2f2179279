/*
 * Mutable filter holding a tenant id, account id and xid as strings, each with a plain getter and
 * setter. Unset fields stay null.
 */
package kd.bos.eye.api.dtx.entity.methodparams;

public class SearchParam {

    private String tenantId;

    private String accountId;

    private String xid;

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
}
