/*
 * Takes a JSON list of tenant configurations from a POST body, saves each one, then reloads a
 * fresh DAO cache and rebuilds tenant weights. It replies with an ApiResponse: code 0 on success,
 * -1 with the exception message on failure.
 */
package kd.bos.eye.api.tenantresource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.quota.TenantWeightManage;
import kd.bos.resource.balancer.quota.config.TenantConfigInfo;
import kd.bos.util.JSONUtils;

public class TenantConfigSaveHandler extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(TenantConfigSaveHandler.class);

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // Parsing runs before the try, so a parse failure never reaches the -1 response below.
        List<TenantConfigInfo> infoList = ExchangeVueUtils.parseJsonFromPost(exchange, List.class, TenantConfigInfo.class);
        TenantConfigMonitorDao dao = new TenantConfigMonitorDao();

        ApiResponse response = new ApiResponse();
        response.setCode(0);
        response.setMsg("success");
        try {
            // Saving stops at the first exception, and then neither the cache reload nor the
            // weight rebuild runs.
            infoList.forEach(i -> dao.saveTenantConfig(i));
            dao.initCache();
            TenantWeightManage.reInitWeight();
        } catch (Exception e) {
            LOGGER.error(e);
            response.setCode(-1);
            response.setMsg("fail to save:" + e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }
}
