/*
 * Bean for the JSON content of one log rule: an effective window plus a level and scope filters by
 * class, app, form, tenant, account and user. All ten fields are strings held as given, with no
 * parsing or defaults.
 */
package kd.bos.eye.api.log.ruleconfig;

/**
 * @Description: 日志规则内容(FRULEVALUE中的json)
 */
public class LogRuleVo {
    private String effectiveDate;
    /**
     * effectiveDuration is text, so its unit and any numeric use are left to whoever reads it.
     */
    private String effectiveDuration;
    /**
     * levelStr is a single string. Any list or threshold form is defined by its readers, not here.
     */
    private String levelStr;
    private String className;
    private String appName;
    private String appId;
    private String formId;
    private String tenantId;
    private String accountId;
    /**
     * Unset filters read back as null, so readers cannot tell an omitted field from an explicit
     * JSON null.
     */
    private String userId;

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public String getEffectiveDuration() {
        return effectiveDuration;
    }

    public void setEffectiveDuration(String effectiveDuration) {
        this.effectiveDuration = effectiveDuration;
    }

    public String getLevelStr() {
        return levelStr;
    }

    public void setLevelStr(String levelStr) {
        this.levelStr = levelStr;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
