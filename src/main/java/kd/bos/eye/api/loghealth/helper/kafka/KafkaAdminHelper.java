/*
 * Reports the state of a Kafka cluster through admin clients built from the shared connection
 * properties: whether it answers, who consumes a topic and how far behind they are, and the
 * client's own metrics. Each public method opens its own AdminClient and closes it before
 * returning, so calls don't depend on each other. getTopicConsumptionInfo finds the group members
 * assigned to the topic, then pairs each member's committed offsets with the latest end offsets of
 * the same partitions. getSampleTopicConsumptionInfo reduces that result to summed offsets and
 * lag, stamped with the current time.
 */
package kd.bos.eye.api.loghealth.helper.kafka;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;

public class KafkaAdminHelper {
    private final Properties props;

    public KafkaAdminHelper(Properties props) {
        this.props = props;
    }

    /**
     * Any completed cluster-id lookup counts as up; an execution failure or interruption while
     * waiting is reported as shut down rather than thrown.
     */
    public boolean isShutdown() {
        try (AdminClient adminClient = KafkaAdminClient.create(props)) {
            adminClient.describeCluster().clusterId().get();
            return false;
        } catch (ExecutionException | InterruptedException e) {
            return true;
        }
    }

    public TopicConsumptionInfo getTopicConsumptionInfo(String topic) {
        TopicConsumptionInfo topicConsumptionInfo = new TopicConsumptionInfo();
        topicConsumptionInfo.setTopic(topic);

        try (AdminClient adminClient = KafkaAdminClient.create(props)) {
            // 获取所有消费者组
            Collection<ConsumerGroupListing> consumerGroups = adminClient.listConsumerGroups().all().get();
            List<String> allConsumerGroupIds = consumerGroups.stream().map(ConsumerGroupListing::groupId)
                    .collect(Collectors.toList());
            // 获取所有消费者组的详细信息
            Map<String, ConsumerGroupDescription> consumerGroupDescriptionMap = adminClient.describeConsumerGroups(allConsumerGroupIds).all()
                    .get();
            List<ConsumerInfo> consumerInfos = new ArrayList<>();
            // Keyed by object identity, so each ConsumerInfo instance keeps its own member's
            // assignment whatever ConsumerInfo's equals says.
            Map<ConsumerInfo, Collection<TopicPartition>> memberAssignments = new IdentityHashMap<>();
            for (ConsumerGroupDescription description : consumerGroupDescriptionMap.values()) {
                Collection<MemberDescription> members = description.members();
                for (MemberDescription member : members) {
                    // Only members holding at least one partition of the requested topic are kept;
                    // members of a group assigned to other topics are skipped.
                    if (member.assignment().topicPartitions().stream().anyMatch(topicPartition -> topicPartition.topic().equals(topic))) {
                        ConsumerInfo consumerInfo = new ConsumerInfo();
                        consumerInfo.setGroupId(description.groupId());
                        consumerInfo.setHost(member.host());
                        consumerInfo.setClientId(member.clientId());
                        consumerInfos.add(consumerInfo);
                        memberAssignments.put(consumerInfo, member.assignment().topicPartitions());
                    }
                }
            }

            for (ConsumerInfo consumerInfo : consumerInfos) {
                String groupId = consumerInfo.getGroupId();
                // The group's offsets are fetched once per matching member, so a group with three
                // matching members is queried three times.
                Map<TopicPartition, OffsetAndMetadata> partitionOffsetMap = adminClient.listConsumerGroupOffsets(groupId).all().get()
                        .get(groupId);
                Collection<TopicPartition> assigned = memberAssignments.get(consumerInfo);

                Map<TopicPartition, OffsetSpec> topicPartitionOffsets = new HashMap<>(partitionOffsetMap.size());
                Map<String, PartitionInfo> partitionInfoMap = new HashMap<>(partitionOffsetMap.size());
                for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : partitionOffsetMap.entrySet()) {
                    // The group's committed offsets cover every topic and member, so only
                    // partitions of this topic held by this member are kept; assigned partitions
                    // with no committed offset get no PartitionInfo.
                    if (!entry.getKey().topic().equals(topic) || !assigned.contains(entry.getKey())) {
                        continue;
                    }
                    PartitionInfo partitionInfo = new PartitionInfo();
                    // The string key is TopicPartition.toString(), for example "logs-3", and the
                    // end-offset loop below looks entries up by the same string.
                    partitionInfo.setPartition(entry.getKey().toString());
                    partitionInfo.setCurrentOffset(entry.getValue().offset());
                    // OffsetSpec.latest asks for each partition's log end offset, which becomes
                    // endOffset.
                    topicPartitionOffsets.put(entry.getKey(), OffsetSpec.latest());
                    partitionInfoMap.put(partitionInfo.getPartition(), partitionInfo);
                }
                Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> listOffsetMap = adminClient.listOffsets(topicPartitionOffsets).all()
                        .get();
                for (Map.Entry<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> entry : listOffsetMap.entrySet()) {
                    // listOffsets answers only the partitions requested above, so every returned
                    // key has a matching PartitionInfo.
                    partitionInfoMap.get(entry.getKey().toString()).setEndOffset(entry.getValue().offset());
                }
                consumerInfo.setPartitionInfos(new ArrayList<>(partitionInfoMap.values()));
            }

            topicConsumptionInfo.setConsumerInfos(consumerInfos);
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        return topicConsumptionInfo;
    }

    public SampleTopicConsumptionInfo getSampleTopicConsumptionInfo(String topic) {
        TopicConsumptionInfo sample = getTopicConsumptionInfo(topic);
        return translateConsumptionInfo(sample);
    }

    /**
     * Sums across every consumer and partition, so two groups reading the same topic both add to
     * the totals; for partitions at (current 90, end 100) and (50, 55) the result is 140, 155 and
     * lag 15.
     */
    private SampleTopicConsumptionInfo translateConsumptionInfo(TopicConsumptionInfo info) {
        long currentOffset = 0L;
        long endOffset = 0L;
        for (ConsumerInfo consumerInfo : info.getConsumerInfos()) {
            for (PartitionInfo partitionInfo : consumerInfo.getPartitionInfos()) {
                currentOffset += partitionInfo.getCurrentOffset();
                endOffset += partitionInfo.getEndOffset();
            }
        }
        long lag = endOffset - currentOffset;
        return new SampleTopicConsumptionInfo(LogHealthConstants.DATE_TIME_FOMATTER.format(LocalDateTime.now()), currentOffset, endOffset, lag);
    }

    public Map<String, String> getMetricsInfo() {
        Map<String, String> metricsMap = new HashMap<>();

        // 获取 AdminClient 的 metrics
        try (AdminClient adminClient = KafkaAdminClient.create(props)) {
            Map<MetricName, ? extends Metric> metrics = adminClient.metrics();
            for (Map.Entry<MetricName, ? extends Metric> metricEntry : metrics.entrySet()) {
                MetricName metricName = metricEntry.getKey();
                Metric metric = metricEntry.getValue();
                // Keyed by the bare metric name, so metrics that share a name but differ in group
                // or tags overwrite one another and the last one iterated wins.
                metricsMap.put(metricName.name(), metric.metricValue().toString());
            }
        }
        return metricsMap;
    }
}
