/*
 * Holds the outcome of a Logstash check against one address: the url, a LogstashStatus verdict, a
 * message and sampled health figures. Fields are set one by one through setters and default to
 * null, so readers must allow for a missing status or sample list.
 */
package kd.bos.eye.api.loghealth.entity.result;

import java.util.List;

import kd.bos.eye.api.loghealth.entity.status.LogstashStatus;
import kd.bos.eye.api.loghealth.helper.logstash.SampleLogstashHealthInfo;

public class LogstashResult {
    /** logstash请求地址 */
    private String url;
    private LogstashStatus logstashStatus;
    private String message;
    /**
     * The setter stores the caller's list by reference, so later changes to that list show through
     * here.
     */
    private List<SampleLogstashHealthInfo> sampleLogstashHealthInfos;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public LogstashStatus getLogstashStatus() {
        return logstashStatus;
    }

    public void setLogstashStatus(LogstashStatus logstashStatus) {
        this.logstashStatus = logstashStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SampleLogstashHealthInfo> getSampleLogstashHealthInfos() {
        return sampleLogstashHealthInfos;
    }

    public void setSampleLogstashHealthInfos(List<SampleLogstashHealthInfo> sampleLogstashHealthInfos) {
        this.sampleLogstashHealthInfos = sampleLogstashHealthInfos;
    }
}
