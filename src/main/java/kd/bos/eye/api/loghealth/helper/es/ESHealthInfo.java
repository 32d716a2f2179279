/*
 * One node row from the Elasticsearch _cat/allocation response, with every value kept as the text
 * that was returned.
 */
package kd.bos.eye.api.loghealth.helper.es;

/**
 * ES节点健康信息
 */
public class ESHealthInfo {
    private String ip;
    /**
     * The disk figures are kilobyte counts held as text, because the request asks for bytes=kb;
     * they must parse as long when summed.
     */
    private String diskIndices;
    private String diskAvail;
    private String diskTotal;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDiskIndices() {
        return diskIndices;
    }

    public void setDiskIndices(String diskIndices) {
        this.diskIndices = diskIndices;
    }

    public String getDiskAvail() {
        return diskAvail;
    }

    public void setDiskAvail(String diskAvail) {
        this.diskAvail = diskAvail;
    }

    public String getDiskTotal() {
        return diskTotal;
    }

    public void setDiskTotal(String diskTotal) {
        this.diskTotal = diskTotal;
    }
}
