/*
 * Holds the outcome of a Kafka check for one topic: the topic name, a KafkaStatus verdict, a
 * message and sampled consumption figures. It only stores what its setters receive, so any field
 * that is not set reads back as null.
 */
package kd.bos.eye.api.loghealth.entity.result;

import java.util.List;

import kd.bos.eye.api.loghealth.entity.status.KafkaStatus;
import kd.bos.eye.api.loghealth.helper.kafka.SampleTopicConsumptionInfo;

public class KafkaCheckResult {
    /** kafka主题 */
    private String topic;
    private KafkaStatus kafkaStatus;
    private String message;
    /**
     * Sampled consumption data behind the verdict; the setter keeps the reference it is given
     * rather than a copy.
     */
    private List<SampleTopicConsumptionInfo> sampleTopicConsumptionInfos;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<SampleTopicConsumptionInfo> getSampleTopicConsumptionInfos() {
        return sampleTopicConsumptionInfos;
    }

    public void setSampleTopicConsumptionInfos(List<SampleTopicConsumptionInfo> sampleTopicConsumptionInfos) {
        this.sampleTopicConsumptionInfos = sampleTopicConsumptionInfos;
    }

    public KafkaStatus getKafkaStatus() {
        return kafkaStatus;
    }

    public void setKafkaStatus(KafkaStatus kafkaStatus) {
        this.kafkaStatus = kafkaStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
