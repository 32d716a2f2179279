/*
 * Describes the result of checking the logging chain: a logging status, a latency and a message,
 * each null until its setter runs.
 */
package kd.bos.eye.api.loghealth.entity.result;

import kd.bos.eye.api.loghealth.entity.status.LoggingStatus;

public class LogChainResult {
    private LoggingStatus loggingStatus;
    /**
     * Latency is kept as text rather than a number, so any unit or formatting is part of the
     * string.
     */
    private String latency;
    private String message;

    public LoggingStatus getLoggingStatus() {
        return loggingStatus;
    }

    public void setLoggingStatus(LoggingStatus loggingStatus) {
        this.loggingStatus = loggingStatus;
    }

    public String getLatency() {
        return latency;
    }

    public void setLatency(String latency) {
        this.latency = latency;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
