/*
 * Runs the Logstash health check through LogstashHealthChecker and returns its result as JSON
 * inside an ApiResponse.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.loghealth.checker.LogstashHealthChecker;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.util.JSONUtils;

/**
 * Logstash健康检查
 */
public class LogstashHealthCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Success sets code 0 with the check result as data; any exception becomes code -1 with
        // the full stack trace as message, and the JSON reply is written in both cases.
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            response.setData(LogstashHealthChecker.check());
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
