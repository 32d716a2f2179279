// Stand-in for the platform's kd.bos.logging.logback.filter.Rule: one dynamic log-level rule (level for the loggers under
// className, limited to an app, a tenant/account/user/app/form of the MDC, and a time window).
package kd.bos.logging.logback.filter;

public class Rule {
    private String levelStr;
    private int level;
    private long startTime;
    private long endTime;
    private String className;
    private String accountId;
    private String appId;
    private String appName;
    private String formId;
    private String tenantId;
    private String userId;
    private int sort;

    /** the more conditions a rule has, the earlier it is tried */
    public void updateSort() {
        int s = 0;
        for (String condition : new String[] { className, accountId, appId, appName, formId, tenantId, userId }) {
            if (condition != null) {
                s++;
            }
        }
        sort = s;
    }

    public void setLevelStr(String levelStr) {
        this.levelStr = levelStr;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getSort() {
        return sort;
    }
}
