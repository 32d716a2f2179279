/*
 * Builds a per-application view of instance load. It fetches each instance's latest CPU-load and
 * heap-used values via Utils.latestMetricValues and joins the two on instanceId. Instances are
 * grouped under their application name and the list is written as JSON. An absent appName
 * parameter leaves both queries unfiltered.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.api.appha.helper.Utils;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 负载均衡报告：参数 appName（可空）。按应用列出各实例最新的负载（CPU负载 kd.metrics.jvm.system.cpuLoadAvg.mean、
 * 堆内存已用 kd.metrics.jvm.memory.heap.used，同仪表盘CPU/内存图表的指标），看同一应用的实例间负载是否均衡：
 * [{appName, instances:[{instanceId, cpuLoad, heapUsed}]}]
 */
public class LoadBalanceReporterHandler extends AbstractHttpHandler {

    private static final String CPU_LOAD = "kd.metrics.jvm.system.cpuLoadAvg.mean";
    private static final String HEAP_USED = "kd.metrics.jvm.memory.heap.used";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String appName = ExchangeVueUtils.parseParameters(exchange).get("appName");
        Map<String, MetricsResultData> cpu = Utils.latestMetricValues(CPU_LOAD, appName, null);
        Map<String, MetricsResultData> heap = Utils.latestMetricValues(HEAP_USED, appName, null);
        // TreeMap keeps applications sorted by name in the reply; within one application,
        // instances keep the order of the CPU map.
        Map<String, List<Map<String, Object>>> apps = new TreeMap<>();
        // The CPU map drives the loop, so an instance that has heap data but no CPU point in the
        // window is left out of the report.
        for (MetricsResultData data : cpu.values()) {
            Map<String, Object> instance = new LinkedHashMap<>(4);
            instance.put("instanceId", data.getInstanceId());
            instance.put("cpuLoad", data.getVal());
            MetricsResultData heapData = heap.get(data.getInstanceId());
            // An instance with CPU data but no heap point is still listed, with heapUsed set to
            // null rather than being dropped.
            instance.put("heapUsed", heapData == null ? null : heapData.getVal());
            apps.computeIfAbsent(data.getAppName(), k -> new ArrayList<>()).add(instance);
        }
        List<Map<String, Object>> list = new ArrayList<>(apps.size());
        apps.forEach((name, instances) -> {
            Map<String, Object> app = new LinkedHashMap<>(2);
            app.put("appName", name);
            app.put("instances", instances);
            list.add(app);
        });
        ApiResponse<List<Map<String, Object>>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(list);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
