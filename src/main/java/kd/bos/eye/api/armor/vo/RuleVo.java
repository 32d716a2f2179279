/*
 * Carries one armor rule between the HTTP handler, the rule table and the data sources; its fields
 * mirror the JSON parsed from requests and stored in frule. Besides the rule itself, it holds
 * requestType and ruleType, which steer how the rule is processed.
 */
package kd.bos.eye.api.armor.vo;

/**
 * 流控/降级规则。requestType：0 新增，1 查询，2 修改，3 删除；ruleType：flow 或 degrade。
 * 流控：grade 1 QPS、0 线程数，count 为阈值；降级：grade 0 慢调用比例、1 异常比例、2 异常数，count 为阈值，timeWindow 熔断秒数
 */
public class RuleVo {

    private String id;
    /**
     * Defaults to 0 when the JSON omits it, which FlowHandler and write both treat as an add.
     */
    private int requestType;
    private String ruleType;
    private String resource;
    private int grade;
    private double count;
    private int timeWindow;
    /**
     * These three keep their initial values when the JSON omits them, so a degrade rule posted
     * without them still stores 5, 1.0 and 1000.
     */
    private int minRequestAmount = 5;
    private double slowRatioThreshold = 1.0d;
    private int statIntervalMs = 1000;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public int getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(int timeWindow) {
        this.timeWindow = timeWindow;
    }

    public int getMinRequestAmount() {
        return minRequestAmount;
    }

    public void setMinRequestAmount(int minRequestAmount) {
        this.minRequestAmount = minRequestAmount;
    }

    public double getSlowRatioThreshold() {
        return slowRatioThreshold;
    }

    public void setSlowRatioThreshold(double slowRatioThreshold) {
        this.slowRatioThreshold = slowRatioThreshold;
    }

    public int getStatIntervalMs() {
        return statIntervalMs;
    }

    public void setStatIntervalMs(int statIntervalMs) {
        this.statIntervalMs = statIntervalMs;
    }
}
