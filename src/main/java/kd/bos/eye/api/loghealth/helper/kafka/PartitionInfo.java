/*
 * Records one partition's progress: the partition id as text, plus the consumer's current offset
 * and the end offset, both longs.
 */
package kd.bos.eye.api.loghealth.helper.kafka;

public class PartitionInfo {
    private String partition;
    /**
     * Both offsets stay 0 until their setters run.
     */
    private long currentOffset;
    private long endOffset;

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(long currentOffset) {
        this.currentOffset = currentOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }
}
