/*
 * Verdict for the Logstash check with four constants, FINE, BACKLOG, SHUTDOWN and UNKNOWN. Each
 * holds a lowercase code, which toString returns, and an English description, which getDesc
 * localizes.
 */
package kd.bos.eye.api.loghealth.entity.status;

import kd.bos.mservice.monitor.lang.LangRes;

public enum LogstashStatus {
    /**
     * Logstash状态
     */
    FINE("fine", "Logstash is running normally, data input is normal, and data output is normal."),
    BACKLOG("backlog", "Logstash is running normally, but there is data accumulation. The cause of the accumulation"
        + " needs further analysis."),
    SHUTDOWN("shutdown", "Logstash has shutdown."),
    UNKNOWN("unknown", "Logstash is running normally, but the data input and output status require further analysis."
        );

    private final String status;
    private final String desc;

    LogstashStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        // The key is the prefix plus the constant name, so BACKLOG resolves
        // "loghealth_LogstashStatus_BACKLOG", with the English text passed alongside.
        String prefix = "loghealth_LogstashStatus_";
        return LangRes.get(prefix + this.name(), desc);
    }

    @Override
    public String toString() {
        return status;
    }
}
