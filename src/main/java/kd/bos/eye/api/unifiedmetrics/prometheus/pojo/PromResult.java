/*
 * Represents one series of a Prometheus query result: its label map plus either a list of
 * [timestamp, value] pairs or a single pair.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

import java.util.Map;

public class PromResult {
    private Map<String, String> metric;
    /**
     * values is filled for range queries (matrix results) and value for instant queries (vector
     * results), with each pair kept here as strings.
     */
    private String[][] values;
    private String[] value;

    public Map<String, String> getMetric() {
        return metric;
    }

    public void setMetric(Map<String, String> metric) {
        this.metric = metric;
    }

    public String[][] getValues() {
        return values;
    }

    public void setValues(String[][] values) {
        this.values = values;
    }

    public String[] getValue() {
        return value;
    }

    public void setValue(String[] value) {
        this.value = value;
    }
}
