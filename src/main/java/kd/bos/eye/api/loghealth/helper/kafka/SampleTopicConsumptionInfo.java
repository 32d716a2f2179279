/*
 * Immutable snapshot of a topic's consumption at one sample time, with current offset, end offset
 * and lag fixed by the constructor and no setters.
 */
package kd.bos.eye.api.loghealth.helper.kafka;

public class SampleTopicConsumptionInfo {
    private String sampleTime;
    private long currentOffset;
    private long endOffset;
    /**
     * Lag is stored as passed in and is not recomputed from the two offsets here.
     */
    private long lag;

    public SampleTopicConsumptionInfo(String sampleTime, long currentOffset, long endOffset, long lag) {
        this.sampleTime = sampleTime;
        this.currentOffset = currentOffset;
        this.endOffset = endOffset;
        this.lag = lag;
    }

    public String getSampleTime() {
        return sampleTime;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public long getLag() {
        return lag;
    }
}
