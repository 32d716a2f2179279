/*
 * Lists the cluster's eye nodes and posts JSON to other nodes' monitor endpoints, always sending
 * EyeProxyHandler's proxy header. The three httpPost overloads funnel into one. The query-map
 * variant encodes its params into the path, and the short variant supplies default timeouts of 3 s
 * to connect and 10 s per request.
 */
package kd.bos.eye.api.armor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.EyeHttpClients;

/**
 * 集群节点列表，及以代理身份（免登录校验）调用其它节点的监控接口
 */
public class Grocery {

    private static final int CONNECT_TIMEOUT = 3000;
    private static final int REQUEST_TIMEOUT = 10000;

    public static ArrayList<EyeNodeInfo> getAllNodeInfo() {
        // A new list is returned, so callers may modify it without affecting the service's
        // collection.
        return new ArrayList<>(EyeServerService.getAllEyeNodes());
    }

    public static String httpPost(String ip, int port, String jsonBody, String path) throws IOException {
        return httpPost(ip, port, jsonBody, path, REQUEST_TIMEOUT, CONNECT_TIMEOUT);
    }

    public static String httpPost(String ip, int port, String jsonBody, String path, int requestTimeoutMs, int connectTimeoutMs)
            throws IOException {
        String url = "http://" + ip + ":" + port + (path.startsWith("/") ? "" : "/") + path;
        return EyeHttpClients.postjson(url, Collections.singletonMap(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE),
                jsonBody, connectTimeoutMs, requestTimeoutMs);
    }

    /**
     * params 作为查询串
     */
    public static String httpPost(String ip, int port, Map<String, String> params, String path) throws IOException {
        // Keys and values are URL-encoded as UTF-8, so values must be non-null; an empty map
        // leaves the path without a question mark.
        String query = params.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return httpPost(ip, port, "{}", query.isEmpty() ? path : path + "?" + query);
    }
}
