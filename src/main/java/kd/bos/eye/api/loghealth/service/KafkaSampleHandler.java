/*
 * Answers an HTTP request with a consumption sample for the configured log topic, wrapped in an
 * ApiResponse and written as JSON.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.loghealth.entity.config.KafkaConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.helper.kafka.KafkaAdminHelper;
import kd.bos.eye.api.loghealth.helper.kafka.SampleTopicConsumptionInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.util.JSONUtils;

/**
 * 日志topic消费情况采样
 */
public class KafkaSampleHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Any exception from loading the config or querying Kafka becomes code -1 with the full
        // stack trace as message, and the JSON reply is still written.
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            response.setData(getSample());
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Reads the Kafka settings anew and builds a new KafkaAdminHelper on every request, so the
     * latest configuration is used each time.
     */
    private SampleTopicConsumptionInfo getSample() {
        KafkaConfig kafkaConfig = LogConfigFactory.getLogConfig().getKafkaConfig();
        return new KafkaAdminHelper(kafkaConfig.getKafkaProperties()).getSampleTopicConsumptionInfo(kafkaConfig.getTopic());
    }
}
