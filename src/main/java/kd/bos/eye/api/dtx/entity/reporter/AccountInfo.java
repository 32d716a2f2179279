/*
 * Immutable account description whose id, name and number are fixed at construction and only read
 * afterwards.
 */
package kd.bos.eye.api.dtx.entity.reporter;

public class AccountInfo {

    private final String accountId;

    private final String accountName;

    private final String accountNumber;

    /**
     * All three arguments are strings, so callers must keep the order id, name, number.
     */
    public AccountInfo(String accountId, String accountName, String accountNumber) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.accountNumber = accountNumber;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }
}
