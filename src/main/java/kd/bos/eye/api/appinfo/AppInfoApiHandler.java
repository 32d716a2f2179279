/*
 * Answers every request with the cluster's node list from ClusterUtils.getSortedNodeInfos, wrapped
 * as a success ApiResponse and written as JSON.
 */
package kd.bos.eye.api.appinfo;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ClusterUtils;
import kd.bos.util.JSONUtils;

/**
 * 应用列表：集群中的所有实例（按启动时间排序）
 */
public class AppInfoApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<List<NodeInfo>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        // No request parameters are read, so every caller gets the same list.
        response.setData(ClusterUtils.getSortedNodeInfos());
        writeJson(JSONUtils.toString(response), exchange);
    }
}
