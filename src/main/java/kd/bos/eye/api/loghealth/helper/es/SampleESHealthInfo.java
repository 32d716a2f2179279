/*
 * One timestamped disk sample for a whole Elasticsearch cluster, produced by
 * ESHealthHelper.getSampleESHealthInfo.
 */
package kd.bos.eye.api.loghealth.helper.es;

public class SampleESHealthInfo {
    /**
     * Formatted with LogHealthConstants.DATE_TIME_FOMATTER at the moment the sample is taken.
     */
    private String sampleTime;
    /**
     * These three values are sums in kilobytes over all parsed nodes; each is 0 when the node data
     * could not be fetched.
     */
    private long diskIndices;
    private long diskAvail;
    private long diskTotal;

    public String getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(String sampleTime) {
        this.sampleTime = sampleTime;
    }

    public long getDiskIndices() {
        return diskIndices;
    }

    public void setDiskIndices(long diskIndices) {
        this.diskIndices = diskIndices;
    }

    public long getDiskAvail() {
        return diskAvail;
    }

    public void setDiskAvail(long diskAvail) {
        this.diskAvail = diskAvail;
    }

    public long getDiskTotal() {
        return diskTotal;
    }

    public void setDiskTotal(long diskTotal) {
        this.diskTotal = diskTotal;
    }
}
