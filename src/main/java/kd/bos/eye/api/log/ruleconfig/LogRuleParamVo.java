/*
 * One bean serves both as the request for rule operations and as a row of the rule list. It
 * therefore mixes paging and search inputs with stored rule columns. Every value is held as given,
 * with no parsing or validation.
 */
package kd.bos.eye.api.log.ruleconfig;

/**
 * @Description: 日志规则请求参数，也是规则列表中的一项(requestType: 0查询 1新增 2修改 3删除)
 */
public class LogRuleParamVo {
    /**
     * requestType is a primitive int, so a request that omits it reads 0.
     */
    private int requestType;
    private String id;
    private String clusterName;
    private String ruleName;
    /**
     * The rule content stays raw JSON text, and this class does not parse it.
     */
    private String ruleValueJson;
    /**
     * enableStatus and executeStatus are free strings, and no set of allowed values is enforced
     * here.
     */
    private String enableStatus;
    private String executeStatus;
    /**
     * effectiveDate and effectiveDuration also exist in LogRuleVo. Nothing in either class keeps
     * the two copies in step.
     */
    private String effectiveDate;
    private String effectiveDuration;
    /**
     * updateUser and updateTime are plain strings set by callers. This class does not fill them.
     */
    private String updateUser;
    private String updateTime;
    /**
     * page and size are ints that default to 0 when unset. Any other default is up to callers.
     */
    private int page;
    private int size;
    /**
     * searchKey, startDate and endDate are the list filters. The dates are strings, and no format
     * is checked here.
     */
    private String searchKey;
    private String startDate;
    private String endDate;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleValueJson() {
        return ruleValueJson;
    }

    public void setRuleValueJson(String ruleValueJson) {
        this.ruleValueJson = ruleValueJson;
    }

    public String getEnableStatus() {
        return enableStatus;
    }

    public void setEnableStatus(String enableStatus) {
        this.enableStatus = enableStatus;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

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

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
