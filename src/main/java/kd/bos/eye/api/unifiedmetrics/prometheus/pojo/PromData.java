/*
 * Holds the data part of a Prometheus API response, which is the list of result series, set and
 * read through its accessors.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

import java.util.List;

public class PromData {
    private List<PromResult> result;

    public List<PromResult> getResult() {
        return result;
    }

    public void setResult(List<PromResult> result) {
        this.result = result;
    }
}
