/*
 * Returns as JSON the HTTP port from the system property EYE_HTTP_PORT and the trace reporter
 * type, lowercased, with sword as the default.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * 页面所用的端口及链路类型（同登录应答中的 webPort、traceType），页面据此拼链路页地址
 */
public class WebPortHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> data = new HashMap<>(2);
        // Integer.getInteger gives null when the property is missing or not a number, so webPort
        // can be null in the reply.
        data.put("webPort", Integer.getInteger("EYE_HTTP_PORT"));
        // Lowercased so that, for example, SWORD and sword produce the same reply.
        data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
