/*
 * Carries the arguments of one Prometheus HTTP API request as strings: the query, the range bounds
 * and step, a single evaluation time, an interval and a token. Every field starts as null and is
 * set only by callers, and nothing here validates or combines them.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

/**
 * prometheus api 请求参数
 */
public class PromApiArgs {
    private String query;
    private String interval;
    /**
     * In the Prometheus range-query API, step is the resolution between returned points and goes
     * with start and end, while time is the single instant used by an instant query.
     */
    private String step;
    private String start;
    private String end;
    private String time;
    private String token;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
