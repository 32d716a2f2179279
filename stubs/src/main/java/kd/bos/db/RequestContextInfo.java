// Stand-in for the platform's kd.bos.db.RequestContextInfo: sets the tenant and account of the current thread, which
// DB uses to choose the account's database, until the returned handle is closed.
package kd.bos.db;

public class RequestContextInfo {

    private static final ThreadLocal<RequestContextInfo> CURRENT = new ThreadLocal<>();

    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.accountId = accountId;
    }

    public AutoCloseable setupThreadRequestContext() {
        RequestContextInfo previous = CURRENT.get();
        CURRENT.set(this);
        return () -> CURRENT.set(previous);
    }

    static RequestContextInfo current() {
        return CURRENT.get();
    }

    public String getAccountId() {
        return accountId;
    }
}
