/*
 * Answers a cluster health-check request over the JDK HTTP server. handle first requires either an
 * Eye session or valid Basic credentials. It then reads the JSON body, makes sure a params object
 * exists, and hands the whole request to ServiceHealthCheckExecutor. The executor's result list is
 * written back as JSON, or only its first element when params carries an instanceId.
 */
package kd.bos.eye.api.healthcheck.spi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.service.ServiceHealthCheckExecutor;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 集群健康检查：POST {"params":{"instanceId":..., "appNames":"a,b"}}。
 * 指定instanceId时只检查本节点并返回单个结果，否则返回各节点的结果列表。
 * 节点间调用带代理请求头；外部调用用Basic认证（HealthCheckConfig），或已登录的会话。
 */
public class ClusterHealthCheckHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Basic auth is tried only when EyeAuther.check fails. The denial text still goes out
        // through writeData with status 200.
        if (!EyeAuther.check(exchange) && !basicAuth(exchange)) {
            writeData("access denied: auth failed.", exchange);
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // An empty body becomes an empty object, so a bare POST is handled as a request with no
        // params.
        JSONObject request = StringUtils.isEmpty(body) ? new JSONObject() : JSON.parseObject(body);
        if (request.getJSONObject("params") == null) {
            request.put("params", new JSONObject());
        }
        // Single mode reads element 0 below, so it relies on check() returning at least one
        // result.
        boolean single = StringUtils.isNotEmpty(request.getJSONObject("params").getString("instanceId"));
        List<CheckResult> results = new ServiceHealthCheckExecutor(request).check();
        writeData(JSONUtils.toString(single ? results.get(0) : results), exchange);
    }

    private boolean basicAuth(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        // The text after "Basic " is Base64-decoded as UTF-8 and split at the first colon. indexOf
        // > 0 rejects an empty account, and the password part passes through Encrypters.decode
        // before HealthCheckConfig compares it.
        String userPass = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        int indexOf = userPass.indexOf(':');
        return indexOf > 0 && HealthCheckConfig.checkAuth(userPass.substring(0, indexOf), Encrypters.decode(userPass.substring(indexOf + 1)));
    }

    private void writeData(String text, HttpExchange exchange) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The length is the UTF-8 byte count, not the character count. close ends the exchange
        // after the single write.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
