/*
 * Verdict for the Elasticsearch check: FINE, SHUTDOWN, or UNKNOWN when the server answers but
 * writing is not confirmed. toString yields only the lowercase code, while getDesc returns the
 * localized description.
 */
package kd.bos.eye.api.loghealth.entity.status;

import kd.bos.mservice.monitor.lang.LangRes;

public enum ESStatus {
    /**
     * ES状态
     */
    FINE("fine", "Elasticsearch is running normally, and data writing is normal."),
    SHUTDOWN("shutdown", "Elasticsearch is down."),
    UNKNOWN("unknown", "Elasticsearch is running normally, but the data writing status needs further analysis.");

    private final String status;
    private final String desc;

    ESStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        // For example, SHUTDOWN resolves the key "loghealth_ESStatus_SHUTDOWN".
        String prefix = "loghealth_ESStatus_";
        return LangRes.get(prefix + this.name(), desc);
    }

    @Override
    public String toString() {
        return status;
    }
}
