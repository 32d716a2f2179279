/*
 * Answers a heartbeat with this instance's app name, instance id, IP, monitor port and the current
 * time, always with code 0 and msg "success".
 */
package kd.bos.eye.api.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * 心跳：本节点存活（已登录的调用同时延长会话）
 */
public class HeartBeatHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // A LinkedHashMap keeps insertion order, so the JSON lists the keys as they are put here.
        // time is the milliseconds since the epoch when the request is handled.
        Map<String, Object> data = new LinkedHashMap<>(8);
        data.put("appName", Instance.getAppName());
        data.put("instanceId", Instance.getInstanceId());
        data.put("ip", Instance.getIp());
        data.put("monitorPort", Instance.getMonitorPort());
        data.put("time", System.currentTimeMillis());
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
