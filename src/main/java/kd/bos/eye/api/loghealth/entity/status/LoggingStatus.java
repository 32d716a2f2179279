/*
 * Sorts the delay of log writing into Elasticsearch into three bands, whose descriptions give the
 * limits: under 3 seconds, 3 seconds to 60 minutes, and over 60 minutes or a crashed server. The
 * enum only carries these labels and measures nothing.
 */
package kd.bos.eye.api.loghealth.entity.status;

import kd.bos.mservice.monitor.lang.LangRes;

public enum LoggingStatus {
    /**
     * 日志写入状态
     */
    SUCCESS("success", "Log writing to Elasticsearch has a delay of less than 3 seconds."),
    BLOCKING("blocking", "Log writing to Elasticsearch has a delay greater than 3 seconds and less than 60 minutes."),
    ERROR("error", "Log writing to Elasticsearch has a delay greater than 60 minutes or Elasticsearch has crashed.");

    private final String status;
    private final String desc;

    LoggingStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Named getMessage rather than getDesc; BLOCKING, for example, resolves the key
     * "loghealth_LoggingStatus_BLOCKING".
     */
    public String getMessage() {
        String prefix = "loghealth_LoggingStatus_";
        return LangRes.get(prefix + this.name(), desc);
    }

    @Override
    public String toString() {
        return status;
    }
}
