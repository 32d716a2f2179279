/*
 * HTTP handler that lists every tenant of the current environment as JSON. Each tenant is reduced
 * to a map of tenantId and tenantName, and the list is wrapped in a code, data and msg envelope.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.JSONUtils;

public class TenantInfosHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        try {
            List<Map<String, String>> tenantInfos = new ArrayList<>();
            for (TenantInfo tenantInfo : AccountUtils.getAllTenantsByCurrentEnv()) {
                Map<String, String> tenant = new HashMap<>(2);
                tenant.put("tenantId", tenantInfo.getId());
                tenant.put("tenantName", tenantInfo.getName());
                tenantInfos.add(tenant);
            }
            // The list enters the response only after the loop ends, so a failure midway leaves no
            // partial list. The catch then sets code -1, null data and the exception message, and
            // the JSON is written either way.
            response.put("code", 0);
            response.put("data", tenantInfos);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
