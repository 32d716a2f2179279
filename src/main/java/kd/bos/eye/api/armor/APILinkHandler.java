/*
 * Collects armor resource statistics across the cluster. With local=true it returns only this
 * node's SphU.getResourceStats. Otherwise it walks every eye node, using local stats for itself
 * and posting to each other node's same endpoint with local=true. The reply holds one entry per
 * node with its identity and either its resources or an error message.
 */
package kd.bos.eye.api.armor;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.armor.core.SphU;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * api资源流向：各节点 armor 中的资源（调用计数、线程数、平均耗时）及生效的流控、降级规则。
 * 参数 local=true 时只返回本节点的资源（其它节点汇总时调用）
 */
public class APILinkHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(APILinkHandler.class);
    /**
     * local=true makes a remote node answer with its own stats only, so the fan-out never
     * recurses.
     */
    private static final String URI = "monitor/eye/armor/getApiLinkData?local=true";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        if ("true".equals(getParams(exchange, false).get("local"))) {
            response.setData(SphU.getResourceStats());
        } else {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (EyeNodeInfo node : Grocery.getAllNodeInfo()) {
                Map<String, Object> nodeMap = new HashMap<>(8);
                nodeMap.put("appName", node.getAppName());
                nodeMap.put("instanceId", node.getInstanceId());
                nodeMap.put("ip", node.getIp());
                nodeMap.put("port", node.getMonitorPort());
                try {
                    // This node is answered in-process instead of over HTTP; for other nodes only
                    // the data field of the remote reply is kept.
                    nodeMap.put("resources", Instance.getInstanceId().equals(node.getInstanceId()) ? SphU.getResourceStats()
                            : JSON.parseObject(Grocery.httpPost(node.getIp(), Integer.parseInt(node.getMonitorPort()), "{}", URI)).get("data"));
                } catch (Exception e) {
                    // A failed call or a non-numeric port only marks this node with msg; the
                    // remaining nodes are still collected.
                    log.warn("get api link data of " + node.getInstanceId() + " failed", e);
                    nodeMap.put("msg", e.getMessage());
                }
                nodes.add(nodeMap);
            }
            response.setData(nodes);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
