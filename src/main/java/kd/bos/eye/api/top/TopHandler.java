/*
 * Runs the system top command once in batch mode on this node and returns its text together with
 * the node's app name, instance id and ip. On the cluster path it instead calls that same endpoint
 * on every registered node, or only the node named by instanceId, and gathers each node's data
 * under its instance id. The query string is forwarded unchanged, so the thread flag reaches every
 * node. Any exception turns the whole reply into code -1 with the stack trace as its message. A
 * failure on one node is stored under that node's id instead, and the other nodes are still
 * queried.
 */
package kd.bos.eye.api.top;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.HttpClients;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * top命令：/goldeye/topCommand 本节点 top -b -n 1（thread=true 时为本JVM各线程：top -H -p pid）；
 * /goldeye/topCommandToCluster 转发到各节点（instanceId 指定单个节点），按实例返回
 */
public class TopHandler extends AbstractHttpHandler {
    private static final String TOP_PATH = "/monitor/goldeye/topCommand";
    /**
     * Read timeout in milliseconds from the property monitor.proxy.readtimeout, given in seconds:
     * the default 60 gives 60000. A non-numeric value makes class initialization fail.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60")) * 1000;

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = getParams(exchange, false);
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        try {
            // Only the path suffix selects the mode; any other path routed to this handler runs
            // top locally.
            if (exchange.getRequestURI().getPath().endsWith("/topCommandToCluster")) {
                response.setData(topOfCluster(params, exchange.getRequestURI().getRawQuery()));
            } else {
                response.setData(top("true".equals(params.get("thread"))));
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private Map<String, Object> top(boolean thread) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("top", "-b", "-n", "1"));
        if (thread) {
            // -H -p with this JVM's pid limits the output to this process, one row per thread.
            cmd.addAll(List.of("-H", "-p", String.valueOf(ProcessHandle.current().pid())));
        }
        // stderr is merged into stdout, so an error message from top ends up in result instead of
        // being dropped.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            // The output is read to the end before waiting, so the child cannot block on a full
            // pipe; readAllBytes returns once top closes its output.
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // If top is still running after 10 seconds it is killed, and the output already read is
        // still returned.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Map<String, Object> data = new LinkedHashMap<>(8);
        data.put("appName", Instance.getAppName());
        data.put("instanceId", Instance.getInstanceId());
        data.put("ip", Instance.getIp());
        data.put("result", output);
        return data;
    }

    private Map<String, Object> topOfCluster(Map<String, String> params, String rawQuery) {
        String instanceId = params.get("instanceId");
        HashMap<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        Map<String, Object> result = new LinkedHashMap<>();
        for (NodeInfo node : EyeServerService.getAllNodes()) {
            // An empty instanceId means every node. A given id that matches no node yields an
            // empty result map.
            if (StringUtils.isNotEmpty(instanceId) && !instanceId.equals(node.getInstanceId())) {
                continue;
            }
            try {
                // Example: a rawQuery of thread=true becomes <node monitor
                // url>/monitor/goldeye/topCommand?thread=true. The request carries the proxy
                // header and uses a 5000 ms connect timeout.
                String url = node.getMonitorUrl(false) + TOP_PATH + (rawQuery == null ? "" : "?" + rawQuery);
                // Only the data field of the remote reply is kept, so a remote error reply
                // contributes its data value, which may be null.
                result.put(node.getInstanceId(), JSONUtils.cast(HttpClients.get(url, proxyHeader, 5000, READ_TIME_OUT), Map.class).get("data"));
            } catch (Exception e) {
                result.put(node.getInstanceId(), ExceptionHandler.getExceptionStackTrace(e));
            }
        }
        return result;
    }
}
