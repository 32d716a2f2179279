/*
 * Aggregate of the log settings that LogConfigFactory assembles: appender names plus ES, Kafka and
 * Logstash configuration objects.
 */
package kd.bos.eye.api.loghealth.entity.config;

import java.util.List;

/**
 * 日志配置(配置项log.config)
 */
public class LogConfig {
    /**
     * The factory sets an empty list rather than null when log.config lists no appenders.
     */
    private List<String> appenders;
    /**
     * The ES part comes from the log data sources, not from log.config itself.
     */
    private LogESConfig logEsConfig;
    private KafkaConfig kafkaConfig;
    private LogstashConfig logstashConfig;

    public List<String> getAppenders() {
        return appenders;
    }

    public void setAppenders(List<String> appenders) {
        this.appenders = appenders;
    }

    public LogESConfig getLogEsConfig() {
        return logEsConfig;
    }

    public void setLogEsConfig(LogESConfig logEsConfig) {
        this.logEsConfig = logEsConfig;
    }

    public KafkaConfig getKafkaConfig() {
        return kafkaConfig;
    }

    public void setKafkaConfig(KafkaConfig kafkaConfig) {
        this.kafkaConfig = kafkaConfig;
    }

    public LogstashConfig getLogstashConfig() {
        return logstashConfig;
    }

    public void setLogstashConfig(LogstashConfig logstashConfig) {
        this.logstashConfig = logstashConfig;
    }
}
