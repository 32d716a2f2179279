/*
 * Serves the graph dictionary over HTTP: on each request it reads and parses the bundled JSON
 * resource and writes the list, wrapped in an ApiResponse, as JSON. Parse failures are caught, so
 * the client still gets a response, with the message "fail" and an empty list.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.unifiedmetrics.entity.GraphDictionary;
import kd.bos.eye.api.unifiedmetrics.helper.DictionaryParseHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

public class GraphDictionaryHandler extends AbstractHttpHandler {
    @Override
    public void handle0(HttpExchange httpExchange) throws IOException {
        ApiResponse<List<GraphDictionary>> response = new ApiResponse<>();
        try {
            response.setCode(0);
            response.setMsg("success");
            List<GraphDictionary> graphs = DictionaryParseHelper.getGraphDictionary();
            response.setData(graphs);
        } catch (Exception e) {
            // The code stays 0 on failure as well, so only the message tells the two outcomes
            // apart.
            response.setCode(0);
            response.setMsg("fail");
            // 保持vue接收对象一致，返回空集合即可
            response.setData(Collections.EMPTY_LIST);
        }
        writeJson(JSONUtils.toString(response), httpExchange);
    }
}
