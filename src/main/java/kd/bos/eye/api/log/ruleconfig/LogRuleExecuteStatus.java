/*
 * Lists the execute states a log rule can have, each carrying the string that is stored in the
 * database and compared by the helper.
 */
package kd.bos.eye.api.log.ruleconfig;

/**
 * @Description: 日志规则执行状态
 */
public enum LogRuleExecuteStatus {

    /**
     * 未开始
     */
    NOT_STARTED("notStarted"),

    /**
     * 执行中
     */
    EXECUTING("executing"),

    /**
     * 已过期
     */
    EXPIRED("expired"),

    /**
     * 禁用
     */
    DISABLE("disable");

    private String status;

    LogRuleExecuteStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
