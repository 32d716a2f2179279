/*
 * Collects appName from every registered eye node and returns the names in a success envelope.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * 集群中的应用名（节点注册表中各节点的appName，去重排序），供应用健康检查页选择应用
 */
public class AppNamesHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // TreeSet removes duplicates and sorts by natural String order, so each app name must be
        // non-null.
        Set<String> appNames = new TreeSet<>();
        for (EyeNodeInfo nodeInfo : EyeServerService.getAllEyeNodes()) {
            appNames.add(nodeInfo.getAppName());
        }
        ApiResponse<Set<String>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(appNames);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
