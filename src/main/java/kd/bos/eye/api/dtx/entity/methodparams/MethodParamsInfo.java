/*
 * Mutable record pairing a transaction xid and a branch xid with the account, a method name, that
 * method's parameters and a creation time.
 */
package kd.bos.eye.api.dtx.entity.methodparams;

public class MethodParamsInfo {

    private String accountId;

    private String xid;

    private String branchXid;

    private String methodName;

    /**
     * The parameters are one string rather than a structured list, so any splitting or parsing
     * happens outside this class. createTime is likewise plain text.
     */
    private String params;

    private String createTime;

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

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
