/*
 * Two-value verdict for the log configuration check. Each constant carries a lowercase code, which
 * toString returns, and an English description, which getDesc resolves through LangRes.
 */
package kd.bos.eye.api.loghealth.entity.status;

import kd.bos.mservice.monitor.lang.LangRes;

public enum ConfigStatus {
    /**
     * 日志配置检查状态
     */
    CORRECT("correct", "Log configuration is complete"),
    ERROR("error", "The log configuration item [log.config] in MC has an incorrect format or a key configuration"
        + " item value is empty");

    private final String status;
    private final String desc;

    ConfigStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        // The key is built from the constant name, so ERROR looks up "ConfigStatus_ERROR", with
        // the English text passed alongside.
        String prefix = "ConfigStatus_";
        return LangRes.get(prefix + this.name(), desc);
    }

    @Override
    public String toString() {
        return status;
    }
}
