/*
 * Computes the forwarding target for the proxy base class, which performs the request itself.
 * flinkUrl is package-visible because AlgoXNodeCheckHandler also uses it.
 */
package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import kd.bos.eye.proxy.EyeProxyHandler;

/**
 * AlgoX（Flink）REST 代理：/goldeye/algoxfp/{路径} 按原方法与请求体转给本节点的 Flink JobManager REST 接口
 * （地址 monitor.algox.flink.rest.url，默认 http://127.0.0.1:8081），原样返回其应答；/eye/algox 页面经此查询 Flink
 */
public class FlinkProxyApiHandler extends EyeProxyHandler {

    private static final String PREFIX = "/goldeye/algoxfp/";

    public FlinkProxyApiHandler() {
        super(false);
    }

    static String flinkUrl() {
        String url = System.getProperty("monitor.algox.flink.rest.url", "http://127.0.0.1:8081");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    protected String targetUrl(HttpExchange exchange, Map<String, String> params) {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        // Appends everything after PREFIX and the raw, undecoded query. For example,
        // /goldeye/algoxfp/jobs/overview?x=1 maps to the base plus /jobs/overview?x=1.
        return flinkUrl() + "/" + path.substring(path.indexOf(PREFIX) + PREFIX.length()) + (query == null ? "" : "?" + query);
    }
}
