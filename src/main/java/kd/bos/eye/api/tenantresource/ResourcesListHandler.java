/*
 * Replies with the names of all configured resources from ResourceConfigManage, wrapped in an
 * ApiResponse with code 0 and message "success" and written as JSON. Nothing from the request is
 * read.
 */
package kd.bos.eye.api.tenantresource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.resource.balancer.quota.ResourceConfigManage;
import kd.bos.util.JSONUtils;

public class ResourcesListHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        response.setMsg("success");
        response.setCode(0);
        response.setData(ResourceConfigManage.getAllResourceList());
        writeJson(JSONUtils.toString(response), exchange);
    }

}
