/*
 * Forwards JMX requests to a node's jmxapi path and reuses the base proxy's forwarding. The node
 * is chosen from the ip and optional port query parameters, or is the local instance when ip is
 * empty.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

/**
 * JMX代理：把jolokia请求转发到 ip(及port)参数指定节点（缺省为本节点）的 /monitor/goldeye/jmxapi/
 */
public class EyeJmxProxyHandler extends EyeProxyHandler {
    private static final String JMX_API_PATH = "/monitor/goldeye/jmxapi/";

    public EyeJmxProxyHandler(boolean get) {
        super(get);
    }

    @Override
    protected String targetUrl(HttpExchange exchange, Map<String, String> params) {
        String ip = params.get("ip");
        // An unregistered ip, or a local node missing from the registry, gives null, and the base
        // class then answers with an unknown-node error.
        NodeInfo node = StringUtils.isEmpty(ip) ? findNode(Instance.getIp(), Instance.getMonitorPort()) : findNode(ip, params.get("port"));
        return node == null ? null : node.getMonitorUrl(false) + JMX_API_PATH;
    }
}
