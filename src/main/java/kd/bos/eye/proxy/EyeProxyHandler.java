/*
 * Relays an HTTP request to another node of the cluster and passes the node's status, content type
 * and body back unchanged. handle0 parses the query and asks targetUrl, which subclasses override,
 * for the destination. A null target gets a JSON error, and any other target goes to forward. The
 * target comes either from ip, port and path parameters, or from a url parameter that must match a
 * registered node's monitor or host monitor address. Outgoing calls carry the proxy header and use
 * timeouts from system properties.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 代理：把请求转发给集群中它指定的节点（带代理请求头，目标节点免登录校验），原样返回该节点的应答。
 * /eye/proxy?url=[编码后的节点URL]；/eye/proxy1?ip=[节点ip]&amp;port=[监控端口，可省]&amp;path=[/monitor/...]
 */
public class EyeProxyHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(EyeProxyHandler.class);

    public static final String PROXY_HEADER_KEY = "monitor-eye-proxy";
    public static final String PROXY_HEADER_VALUE = "kd-bos-eye-proxy";

    /**
     * The properties are in seconds and are converted to milliseconds, with defaults of 5 s to
     * connect and 60 s to read. A non-numeric value makes class initialization fail.
     */
    private static final int CONNECT_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.connecttimeout", "5")) * 1000;
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60")) * 1000;

    /**
     * true: 以GET转发；false: 按原请求方法转发（含请求体，如jolokia的POST）
     */
    private final boolean get;
    /**
     * true: 目标由节点(ip, port)与路径(path)参数给出；false: 由完整url参数给出
     */
    private final boolean byNode;

    public EyeProxyHandler(boolean get) {
        this(get, false);
    }

    public EyeProxyHandler(boolean get, boolean byNode) {
        this.get = get;
        this.byNode = byNode;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String url = targetUrl(exchange, params);
        if (url == null) {
            writeError(exchange, "unknown node: " + exchange.getRequestURI());
            return;
        }
        forward(exchange, url);
    }

    protected String targetUrl(HttpExchange exchange, Map<String, String> params) {
        if (byNode) {
            NodeInfo node = findNode(params.get("ip"), params.get("port"));
            String path = params.getOrDefault("path", "");
            // A missing path gives the node's root, and a path without a leading slash gets one,
            // e.g. "monitor/x" becomes "/monitor/x".
            return node == null ? null : node.getMonitorUrl(false) + (path.startsWith("/") ? path : "/" + path);
        }
        String url = params.get("url");
        // An empty url, or one that matches no registered node, gives null, which handle0 reports
        // as an unknown node.
        return StringUtils.isNotEmpty(url) && isNodeUrl(url) ? url : null;
    }

    /**
     * 按ip(及监控端口)找注册表中的节点
     */
    protected static NodeInfo findNode(String ip, String port) {
        // The first registered node with this ip is used, and an empty port matches any port. A
        // null ip matches no node.
        for (NodeInfo node : EyeServerService.getAllNodes()) {
            if (node.getIp().equals(ip) && (StringUtils.isEmpty(port) || port.equals(node.getMonitorPort()))) {
                return node;
            }
        }
        return null;
    }

    /**
     * 只转发到注册表中节点的监控地址
     */
    private static boolean isNodeUrl(String url) {
        try {
            URL u = new URL(url);
            // Without an explicit port the scheme's default is used, e.g. an http URL with no port
            // is compared as 80.
            String port = String.valueOf(u.getPort() < 0 ? u.getDefaultPort() : u.getPort());
            for (NodeInfo node : EyeServerService.getAllNodes()) {
                // A match needs either the node's own ip and monitor port, or its host ip and host
                // monitor port.
                if ((u.getHost().equals(node.getIp()) && port.equals(node.getMonitorPort()))
                        || (u.getHost().equals(node.getHostIp()) && port.equals(node.getHostMonitorPort()))) {
                    return true;
                }
            }
        } catch (IOException e) {
            log.warn("proxy url invalid: " + url);
        }
        return false;
    }

    private void forward(HttpExchange exchange, String url) throws IOException {
        byte[] body;
        int status;
        String contentType;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setRequestProperty(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
            // When get is set, the original method and body are dropped and a GET is sent instead.
            String method = get ? "GET" : exchange.getRequestMethod();
            conn.setRequestMethod(method);
            if (!"GET".equals(method)) {
                String requestType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (requestType != null) {
                    conn.setRequestProperty("Content-Type", requestType);
                }
                conn.setDoOutput(true);
                // The request body is copied byte for byte, and setDoOutput must come before
                // getOutputStream.
                try (InputStream in = exchange.getRequestBody(); OutputStream out = conn.getOutputStream()) {
                    in.transferTo(out);
                }
            }
            // getResponseCode sends the request if it has not been sent yet, and returns the
            // status for 4xx and 5xx replies as well.
            status = conn.getResponseCode();
            contentType = conn.getContentType();
            // For status 400 and above the body comes from the error stream, which may be null, in
            // which case an empty body is sent.
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            }
        } catch (IOException e) {
            log.warn("proxy to " + url + " failed", e);
            writeError(exchange, "proxy to " + url + " failed: " + e.getMessage());
            return;
        }
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // For HttpExchange, a length of -1 means no response body, so an empty body is sent that
        // way. Otherwise the exact length is declared.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Errors use the module's JSON envelope with code -1.
     */
    private void writeError(HttpExchange exchange, String msg) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        response.setMsg(msg);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
