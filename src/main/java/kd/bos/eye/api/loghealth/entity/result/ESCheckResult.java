/*
 * Holds the outcome of one Elasticsearch check: the address checked, an ESStatus verdict, a text
 * message and a list of sampled disk figures. It is a plain mutable bean with no checks, so every
 * field stays null until its setter is called.
 */
package kd.bos.eye.api.loghealth.entity.result;

import java.util.List;

import kd.bos.eye.api.loghealth.entity.status.ESStatus;
import kd.bos.eye.api.loghealth.helper.es.SampleESHealthInfo;

public class ESCheckResult {
    /** ES请求地址 */
    private String url;
    /**
     * Verdict of the check; its toString gives only the lowercase code, such as "fine".
     */
    private ESStatus esStatus;
    private String message;
    private List<SampleESHealthInfo> sampleESHealthInfos;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ESStatus getEsStatus() {
        return esStatus;
    }

    public void setEsStatus(ESStatus esStatus) {
        this.esStatus = esStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SampleESHealthInfo> getSampleESHealthInfos() {
        return sampleESHealthInfos;
    }

    public void setSampleESHealthInfos(List<SampleESHealthInfo> sampleESHealthInfos) {
        this.sampleESHealthInfos = sampleESHealthInfos;
    }
}
