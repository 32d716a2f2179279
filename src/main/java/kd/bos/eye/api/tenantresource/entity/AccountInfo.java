/*
 * Immutable pair of an account's name and id. Both are fixed in the constructor and only read
 * afterwards through the getters.
 */
package kd.bos.eye.api.tenantresource.entity;

public class AccountInfo {

    private final String accountName;
    private final String accountId;

    public AccountInfo(String accountName, String accountId) {
        this.accountName = accountName;
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountId() {
        return accountId;
    }
}
