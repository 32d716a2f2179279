/*
 * Answers a log search: the posted JSON becomes a ReporterSearchParam, LogDao.getLogInfos runs it,
 * and the result goes back inside a code, data, msg map serialized to JSON.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.reporter.LogDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class SearchLogHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        try {
            // Parsing sits inside the try, so if it throws, the reply is code -1 instead of an
            // escaped exception.
            ReporterSearchParam reporterSearchParam = ExchangeVueUtils.parseJsonFromPost(exchange, ReporterSearchParam.class);
            LogDao logDao = new LogDao();
            response.put("code", 0);
            // The parameter is not checked for null; the DAO receives it exactly as parsed.
            response.put("data", logDao.getLogInfos(reporterSearchParam));
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
