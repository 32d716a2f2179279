/*
 * Mirrors the top-level body of a Prometheus HTTP API reply: a status, an error type and message,
 * and the data section that holds the result list.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

/**
 * prometheus api 响应
 */
public class PromResponse {
    /**
     * In the Prometheus API, status is "success" or "error", and errorType and error come with an
     * "error" status.
     */
    private String status;
    private String errorType;
    private String error;
    private PromData data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public PromData getData() {
        return data;
    }

    public void setData(PromData data) {
        this.data = data;
    }
}
