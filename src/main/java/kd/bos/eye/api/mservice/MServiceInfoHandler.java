/*
 * Answers an HTTP request with the services of one package, looked up from the request's pkg query
 * parameter and written as JSON with code 0.
 */
package kd.bos.eye.api.mservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.catalog.view.ServiceCatalogManager;
import kd.bos.util.JSONUtils;

public class MServiceInfoHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(2);
        // The query string is split into a map; its pkg entry goes unchecked to
        // getServiceByPackage, and the returned list becomes data.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        List<MServiceInfo> mServiceInfoList = ServiceCatalogManager.getServiceByPackage(params.get("pkg"));
        response.put("code", 0);
        response.put("data", mServiceInfoList);
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }
}
