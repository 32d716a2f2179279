// Stand-in for the platform's kd.bos.context.RequestContext: the request's context (trace id, user, tenant...) bound to the thread in the static ThreadLocal "current".
package kd.bos.context;

public class RequestContext {

    // read by reflection (ThreadDumpApiHandler): keep the name
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String traceId;
    private String userAgent;
    private String client;
    private String clientUrl;
    private String queryString;
    private String tenantId;
    private String userName;

    /** a new context; bind=true makes it this thread's current one */
    public static RequestContext create(boolean bind) {
        RequestContext rc = new RequestContext();
        if (bind) {
            current.set(rc);
        }
        return rc;
    }

    public static RequestContext get() {
        return current.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = current.get();
        return rc != null ? rc : create(true);
    }

    static void set(RequestContext rc) {
        current.set(rc);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }
}
