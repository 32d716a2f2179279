/*
 * Proxies path-style URLs by reading the node's ip and monitor port from the path segment after
 * /eye/proxy2/ and checking them against the registry. It then builds the target from the node's
 * monitor URL, the rest of the path and the raw query. Forwarding keeps the original method and
 * body.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import kd.bos.eye.api.thread.entity.NodeInfo;

/**
 * 路径式代理：/eye/proxy2/[ip]:[监控端口]/[路径]?[参数] 转发到 http://[ip]:[监控端口]/[路径]?[参数]，
 * 被代理页面中的相对地址仍经过本代理
 */
public class EyeProxyHandler2 extends EyeProxyHandler {
    private static final String PREFIX = "/eye/proxy2/";

    public EyeProxyHandler2() {
        super(false);
    }

    @Override
    protected String targetUrl(HttpExchange exchange, Map<String, String> params) {
        String rawPath = exchange.getRequestURI().getRawPath();
        int pos = rawPath.indexOf(PREFIX);
        String rest = rawPath.substring(pos + PREFIX.length());
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        // lastIndexOf takes the final colon as the port separator, and a segment without a colon
        // gives null.
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            return null;
        }
        NodeInfo node = findNode(hostPort.substring(0, colon), hostPort.substring(colon + 1));
        if (node == null) {
            return null;
        }
        String query = exchange.getRequestURI().getRawQuery();
        // For example, /eye/proxy2/h:8080/a/b?x=1 becomes the node's monitor URL plus /a/b?x=1.
        // With nothing after the port, the path is /.
        return node.getMonitorUrl(false) + (slash < 0 ? "/" : rest.substring(slash)) + (query == null ? "" : "?" + query);
    }
}
