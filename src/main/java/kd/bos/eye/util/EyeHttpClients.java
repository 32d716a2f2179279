/*
 * Sends one HTTP request with Apache HttpClient and returns the response body as text. postjson
 * and get build the request, and execute applies the per-call timeouts and headers and runs it.
 * execute creates and closes its own client on every call, so no connections are pooled between
 * calls.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 节点间 / 外部服务 HTTP 调用，返回响应体文本
 */
public class EyeHttpClients {

    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post, headers, connectTimeout, readTimeout);
    }

    public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        return execute(new HttpGet(url), headers, connectTimeout, readTimeout);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        // Both timeouts are in milliseconds: connectTimeout limits how long the connection may
        // take to open, and readTimeout limits each wait for data on the socket.
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (headers != null) {
            // headers may be null; setHeader replaces any header of the same name that the request
            // already has.
            headers.forEach(request::setHeader);
        }
        try (CloseableHttpClient client = org.apache.http.impl.client.HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            // A non-2xx status does not throw, and its body is returned like any other; the result
            // is null only when the response has no entity. UTF-8 is used only if the response's
            // Content-Type names no charset.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
