/*
 * Holds one reading of Logstash event counters with its formatted sample time. The no-argument
 * constructor leaves the counts at zero and the time null, and setters fill it in step by step,
 * which is how a partly failed read keeps whatever was parsed.
 */
package kd.bos.eye.api.loghealth.helper.logstash;

public class SampleLogstashHealthInfo {
    private String sampleTime;
    private long in;
    private long filtered;
    private long out;

    public SampleLogstashHealthInfo() {
    }

    public SampleLogstashHealthInfo(String sampleTime, long in, long filtered, long out) {
        this.sampleTime = sampleTime;
        this.in = in;
        this.filtered = filtered;
        this.out = out;
    }

    public String getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(String sampleTime) {
        this.sampleTime = sampleTime;
    }

    public long getIn() {
        return in;
    }

    public void setIn(long in) {
        this.in = in;
    }

    public long getFiltered() {
        return filtered;
    }

    public void setFiltered(long filtered) {
        this.filtered = filtered;
    }

    public long getOut() {
        return out;
    }

    public void setOut(long out) {
        this.out = out;
    }
}
