/*
 * Builds a fresh LogConfig from the log.config system property on each call. Required keys are
 * validated through LogHealthUtils, and ES settings are added from the first log data source.
 */
package kd.bos.eye.api.loghealth.entity.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;

/**
 * 读取日志配置项log.config(json)：
 * {"appenders":["console","kafka"],
 *  "kafka":{"bootstrap.servers":"127.0.0.1:9092","topic":"cosmic-log", 其余项作为Kafka客户端参数},
 *  "logstash":{"url":"http://127.0.0.1:9600","user":"","password":""}}
 * ES取日志查询所用的数据源(monitor.es.url等，多数据源时取第一个)。
 * 每次调用都返回新对象(检查结果会把密码改成******)
 */
public class LogConfigFactory {
    private static final String LOG_CONFIG = "log.config";

    public static LogConfig getLogConfig() {
        String value = System.getProperty(LOG_CONFIG);
        LogHealthUtils.checkConfigValue(LOG_CONFIG, value);
        JSONObject json;
        try {
            json = JSONObject.parseObject(value);
        } catch (Exception e) {
            // A malformed value surfaces as an IllegalConfigException carrying the key, the raw
            // value and the parser message.
            throw new IllegalConfigException(LOG_CONFIG, value, e.getMessage());
        }

        LogConfig logConfig = new LogConfig();
        JSONArray appenders = json.getJSONArray("appenders");
        logConfig.setAppenders(appenders == null ? new ArrayList<>() : appenders.toJavaList(String.class));

        // A missing kafka block becomes an empty object, so the topic and bootstrap.servers checks
        // below still run and see null.
        JSONObject kafka = json.getJSONObject("kafka") == null ? new JSONObject() : json.getJSONObject("kafka");
        KafkaConfig kafkaConfig = new KafkaConfig();
        kafkaConfig.setTopic(kafka.getString("topic"));
        LogHealthUtils.checkConfigValue(LOG_CONFIG + ".kafka.topic", kafkaConfig.getTopic());
        LogHealthUtils.checkConfigValue(LOG_CONFIG + ".kafka.bootstrap.servers", kafka.getString("bootstrap.servers"));
        Properties props = new Properties();
        // These defaults go in before the copy loop, so a kafka entry with the same key overrides
        // them. For example, request.timeout.ms set to 10000 replaces 5000.
        props.put("request.timeout.ms", "5000");
        props.put("default.api.timeout.ms", "5000");
        for (Map.Entry<String, Object> entry : kafka.entrySet()) {
            if (!"topic".equals(entry.getKey())) {
                // String.valueOf keeps every value storable in Properties, which rejects null. A
                // JSON null becomes the text null, and a nested object becomes its JSON text.
                props.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        kafkaConfig.setKafkaProperties(props);
        logConfig.setKafkaConfig(kafkaConfig);

        JSONObject logstash = json.getJSONObject("logstash") == null ? new JSONObject() : json.getJSONObject("logstash");
        LogstashConfig logstashConfig = new LogstashConfig();
        logstashConfig.setUrl(logstash.getString("url"));
        LogHealthUtils.checkConfigValue(LOG_CONFIG + ".logstash.url", logstashConfig.getUrl());
        // user and password are copied without checks, so either may be null.
        logstashConfig.setUser(logstash.getString("user"));
        logstashConfig.setPassword(logstash.getString("password"));
        logConfig.setLogstashConfig(logstashConfig);

        // Relies on at least one data source being returned. Only the first one is used.
        LogDataSourceInfo es = LogDataSourceManager.getDataSourcesByNumber(null).get(0);
        LogHealthUtils.checkConfigValue("monitor.es.url", es.getUrl());
        LogESConfig logESConfig = new LogESConfig();
        logESConfig.setUrl(es.getUrl());
        logESConfig.setSchema(es.getUrl().startsWith("https") ? "https" : "http");
        logESConfig.setUser(es.getUs());
        logESConfig.setPassword(es.getPp());
        logESConfig.setCertPath(es.getCertificatePath());
        logESConfig.setCertPassword(es.getCertificatePP());
        logConfig.setLogEsConfig(logESConfig);
        return logConfig;
    }
}
