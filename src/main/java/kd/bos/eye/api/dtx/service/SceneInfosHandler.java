/*
 * HTTP handler that returns all scene information from SceneInfosDao as JSON, wrapped in a code,
 * data and msg envelope.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.reporter.SceneInfosDao;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

public class SceneInfosHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        try {
            response.put("code", 0);
            response.put("data", new SceneInfosDao().getScenesInfos());
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
