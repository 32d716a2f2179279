/*
 * Groups the consumers of one topic with their partition offsets; the topic name has only a
 * setter, while the consumer list can be read back.
 */
package kd.bos.eye.api.loghealth.helper.kafka;

import java.util.List;

public class TopicConsumptionInfo {
    private String topic;
    private List<ConsumerInfo> consumerInfos;

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<ConsumerInfo> getConsumerInfos() {
        return consumerInfos;
    }

    public void setConsumerInfos(List<ConsumerInfo> consumerInfos) {
        this.consumerInfos = consumerInfos;
    }
}
