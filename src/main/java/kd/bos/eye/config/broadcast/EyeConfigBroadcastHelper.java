/*
 * Spreads a configuration change to every other registered eye node. Each broadCast builds a JSON
 * body, either a key/value update or a service/method call, and queues it on one background
 * thread. That thread posts the body to each node except this instance, with the proxy header
 * attached. Posts run one after another, so broadcasts go out in the order they were queued, and a
 * failure for one node is only logged and does not stop the rest.
 */
package kd.bos.eye.config.broadcast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.armor.core.concurrent.NamedThreadFactory;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 配置变更广播：异步通知集群中其它节点（POST 到各节点的 /monitor/eye/config/broadcast，由 EyeConfigBroadcastHandler 接收）
 */
public class EyeConfigBroadcastHelper {

    private static final Log log = LogFactory.getLog(EyeConfigBroadcastHelper.class);

    public static final String URI = "/eye/config/broadcast";

    /**
     * A single worker thread keeps broadcasts in submission order and keeps the network calls off
     * the caller's thread.
     */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor(new NamedThreadFactory("eye-config-broadcast", true));

    /**
     * 其它节点上 path 对应的配置服务更新 key 的值
     */
    public static void broadCast(String path, String key, String value) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("path", path);
        body.put("key", key);
        body.put("value", value);
        send(body);
    }

    /**
     * 其它节点上调用 serviceClassName 的 methodName(path, a, b)
     */
    public static void broadCast(String serviceClassName, String methodName, String path, Object a, Object b) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("service", serviceClassName);
        body.put("method", methodName);
        body.put("path", path);
        // Arrays.asList keeps exactly two arguments in place, null ones included, and the
        // receiving handler reads them as args[0] and args[1].
        body.put("args", Arrays.asList(a, b));
        send(body);
    }

    private static void send(Map<String, Object> body) {
        pool.execute(() -> {
            // The node list is read when the task runs, not when broadCast is called, so nodes
            // registered in between are included.
            for (EyeNodeInfo node : EyeServerService.getAllEyeNodes()) {
                // Skips this instance, so only the other nodes receive the change.
                if (Instance.getInstanceId().equals(node.getInstanceId())) {
                    continue;
                }
                try {
                    // The target is the node's monitor base plus /monitor plus URI, i.e. ending in
                    // /monitor/eye/config/broadcast, and the request carries the same header that
                    // the proxy handler sends.
                    EyeHttpClients.postjson(node.getMonitorUrl(false) + "/monitor" + URI,
                            Collections.singletonMap(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE),
                            JSONUtils.toString(body), 3000, 10000);
                } catch (Exception e) {
                    log.warn("EyeConfigBroadcastHelper broadCast failed,ip:" + node.getIp() + " ,body:" + body, e);
                }
            }
        });
    }
}
