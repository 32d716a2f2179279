/*
 * Describes one member of a Kafka consumer group: its group id, host, client id and a list of
 * per-partition offset records.
 */
package kd.bos.eye.api.loghealth.helper.kafka;

import java.util.List;

public class ConsumerInfo {
    private String groupId;
    private String host;
    private String clientId;
    /**
     * Each entry is a PartitionInfo; the list is stored by reference and is null until set.
     */
    private List<PartitionInfo> partitionInfos;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<PartitionInfo> getPartitionInfos() {
        return partitionInfos;
    }

    public void setPartitionInfos(List<PartitionInfo> partitionInfos) {
        this.partitionInfos = partitionInfos;
    }
}
