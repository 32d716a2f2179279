/*
 * Verdict for the Kafka check, with the constants FINE, BACKLOG, UNKNOWN and SHUTSOWN. Each
 * constant pairs a lowercase code, returned by toString, with an English description that getDesc
 * localizes through LangRes.
 */
package kd.bos.eye.api.loghealth.entity.status;

import kd.bos.mservice.monitor.lang.LangRes;

public enum KafkaStatus {
    /**
     * Kafka状态
     */
    FINE("fine", "Kafka is running normally, data writing is normal, and data consumption is normal."),
    BACKLOG("backlog", "Kafka is running normally, but there is data accumulation. The cause of the"
        + " accumulation needs further analysis."),
    UNKNOWN("unknown", "Kafka is running normally, but the data writing and consumption status require"
        + " further analysis."),
    /**
     * The constant name and its code differ here: the constant is SHUTSOWN but it reports
     * "shutdown", and its description key is built from the constant name,
     * "loghealth_KafkaStatus_SHUTSOWN".
     */
    SHUTSOWN("shutdown", "Kafka has shutdown.");

    private final String status;
    private final String desc;

    KafkaStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        String prefix = "loghealth_KafkaStatus_";
        return LangRes.get(prefix + this.name(), desc);
    }

    @Override
    public String toString() {
        return status;
    }
}
