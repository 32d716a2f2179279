/*
 * Per-node disk data for one Elasticsearch address, as filled in by
 * ESHealthHelper.getESHealthInfo.
 */
package kd.bos.eye.api.loghealth.helper.es;

import java.util.List;

/**
 * ES各个节点健康信息
 */
public class ESClusterHealthInfo {
    private String url;
    /**
     * One entry per node row read from _cat/allocation. It stays null when the request or parsing
     * failed, and getSampleESHealthInfo treats that as no nodes.
     */
    private List<ESHealthInfo> esHealthInfoList;

    public ESClusterHealthInfo() {
    }

    public ESClusterHealthInfo(String url, List<ESHealthInfo> esHealthInfoList) {
        this.url = url;
        this.esHealthInfoList = esHealthInfoList;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<ESHealthInfo> getEsHealthInfoList() {
        return esHealthInfoList;
    }

    public void setEsHealthInfoList(List<ESHealthInfo> esHealthInfoList) {
        this.esHealthInfoList = esHealthInfoList;
    }
}
