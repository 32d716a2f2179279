/*
 * Returns Logstash event count samples as JSON: each request builds a LogstashHealthHelper from
 * the current Logstash settings and returns what it reports.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.helper.logstash.LogstashHealthHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.util.JSONUtils;

/**
 * Logstash事件数采样
 */
public class LogstashSampleHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Failures while reading the config, building the helper or calling Logstash all become
        // code -1 with the stack trace text, so the handler still answers with JSON.
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            response.setData(new LogstashHealthHelper(LogConfigFactory.getLogConfig().getLogstashConfig()).getLogstashHealthInfo());
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
