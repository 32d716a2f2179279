/*
 * Probes the Flink REST base from FlinkProxyApiHandler.flinkUrl with one GET to /overview and
 * reports the outcome in a success envelope.
 */
package kd.bos.eye.api.algox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.monitor.util.HttpClients;
import kd.bos.util.JSONUtils;

/**
 * AlgoX 节点检查：本节点的 Flink JobManager（monitor.algox.flink.rest.url）是否可达，应用列表据此显示 AlgoX 页。
 * 返回 {available, url}，可达时加上 Flink /overview 的 taskmanagers、slots-total、jobs-running，不可达时加上 msg
 */
public class AlgoXNodeCheckHandler extends AbstractHttpHandler {

    /**
     * The same value is passed as both timeout arguments of HttpClients.get.
     */
    private static final int TIME_OUT = 3000;

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        JSONObject data = new JSONObject();
        String url = FlinkProxyApiHandler.flinkUrl();
        data.put("url", url);
        try {
            JSONObject overview = JSON.parseObject(HttpClients.get(url + "/overview", null, TIME_OUT, TIME_OUT));
            // available becomes true only after the reply has parsed, so an unreadable reply ends
            // in the catch branch.
            data.put("available", true);
            data.put("taskmanagers", overview.get("taskmanagers"));
            data.put("slots-total", overview.get("slots-total"));
            data.put("jobs-running", overview.get("jobs-running"));
        } catch (Exception e) {
            data.put("available", false);
            data.put("msg", e.getMessage());
        }
        ApiResponse<JSONObject> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
