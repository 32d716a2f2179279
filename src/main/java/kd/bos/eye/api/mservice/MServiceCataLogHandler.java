/*
 * Answers an HTTP request with the whole microservice catalog as JSON of the form
 * {"code":0,"data":...}.
 */
package kd.bos.eye.api.mservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.mservice.catalog.view.CatalogNode;
import kd.bos.mservice.catalog.view.ServiceCatalogManager;
import kd.bos.util.JSONUtils;

public class MServiceCataLogHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(2);
        CatalogNode catalog = ServiceCatalogManager.getAllCatalog();
        response.put("code", 0);
        // Only the root node's children are sent, so the root itself does not appear in the
        // payload.
        response.put("data", catalog.getChildren());
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

}
