/*
 * Wraps the appNames parameter into a {params:{appNames}} object for ServiceHealthCheckExecutor.
 * It then runs the check within the request thread and returns the results in a success envelope.
 */
package kd.bos.eye.api.appha.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.service.ServiceHealthCheckExecutor;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 应用健康检查：参数 appNames（逗号分隔，空为全部应用），检查这些应用的每个实例（本节点直接检查，
 * 其他节点经其 /monitor/healthcheck/v1），返回各实例的结果 {appName, instance, status(0正常 1警告 -1异常), msg}
 */
public class AppHealthCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        JSONObject param = new JSONObject();
        // Passed through unchanged, so a missing parameter reaches the executor as a null value.
        param.put("appNames", params.get("appNames"));
        JSONObject request = new JSONObject();
        request.put("params", param);
        // The response waits until check returns, including any calls it makes to other nodes.
        List<CheckResult> results = new ServiceHealthCheckExecutor(request).check();
        ApiResponse<List<CheckResult>> response = new ApiResponse<>();
        // The code is 0 even when some instances fail; each result's status carries the outcome.
        response.setCode(0);
        response.setMsg("success");
        response.setData(results);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
