/*
 * Proxy whose target URL is the Zipkin base address followed by the part of the request path after
 * /eye/tc, plus the raw query string.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import kd.bos.eye.proxy.EyeProxyHandler;

/**
 * Zipkin v1 查询接口（页面 /eye/tc 的 Zipkin UI 调用）：/eye/tc/api/v1/services 服务名列表。
 * 把 /eye/tc 之后的路径与查询串原样转给链路服务器（Zipkin，地址 monitor.trace.zipkin.url，默认 http://127.0.0.1:9411），
 * 原样返回其应答；/spans、/traces、/trace/{id} 的处理器同此。
 */
public class TraceServiceHandler extends EyeProxyHandler {

    static final String ZIPKIN_URL_KEY = "monitor.trace.zipkin.url";

    public TraceServiceHandler() {
        super(true);
    }

    /**
     * Drops one trailing slash so that appending a path that starts with / does not produce a
     * double slash; a second trailing slash would remain.
     */
    static String zipkinUrl() {
        String url = System.getProperty(ZIPKIN_URL_KEY, "http://127.0.0.1:9411");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    protected String targetUrl(HttpExchange exchange, Map<String, String> params) {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        return zipkinUrl() + path.substring(path.indexOf("/eye/tc/") + "/eye/tc".length()) + (query == null ? "" : "?" + query);
    }
}
