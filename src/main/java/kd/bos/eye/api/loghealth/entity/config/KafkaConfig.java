/*
 * Pairs Kafka client properties with a topic name. LogConfigFactory builds the properties without
 * the topic key and sets the topic separately.
 */
package kd.bos.eye.api.loghealth.entity.config;

import java.util.Properties;

/**
 * 日志Kafka配置
 */
public class KafkaConfig {
    private Properties kafkaProperties;
    private String topic;

    public Properties getKafkaProperties() {
        return kafkaProperties;
    }

    public void setKafkaProperties(Properties kafkaProperties) {
        this.kafkaProperties = kafkaProperties;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
