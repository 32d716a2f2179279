/*
 * Resolves the proxy target for a forwarded request by looking up the instanceId parameter among
 * the cluster's eye nodes and appending the path parameter to that node's own monitor URL.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;

/**
 * 负载转发：把请求（原方法与请求体）转发给集群中 instanceId 指定的实例的监控路径 path（如 /monitor/eye/...），
 * 带代理请求头，原样返回该实例的应答。/eye/loadForward?instanceId=[实例ID]&amp;path=[/monitor/...]
 */
public class LoadForwardHandler extends EyeProxyHandler {

    public LoadForwardHandler() {
        super(false);
    }

    @Override
    protected String targetUrl(HttpExchange exchange, Map<String, String> params) {
        String path = params.getOrDefault("path", "");
        for (EyeNodeInfo node : EyeServerService.getAllEyeNodes()) {
            if (node.getInstanceId().equals(params.get("instanceId"))) {
                // A missing leading slash is added, e.g. monitor/eye/x becomes
                // <monitorUrl>/monitor/eye/x.
                return node.getMonitorUrl(false) + (path.startsWith("/") ? path : "/" + path);
            }
        }
        // No node matched the instanceId, or the parameter was absent.
        return null;
    }
}
