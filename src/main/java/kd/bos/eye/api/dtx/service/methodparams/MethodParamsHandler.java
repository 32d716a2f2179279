/*
 * Serves a POST query for recorded method parameters. The body is bound to a SearchParam, and
 * MethodParamsDao returns the matching MethodParamsInfo entries. They are wrapped under
 * data.methodParamsInfos in the same code/data/msg envelope the sibling handlers use.
 */
package kd.bos.eye.api.dtx.service.methodparams;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.methodparams.MethodParamsDao;
import kd.bos.eye.api.dtx.entity.methodparams.MethodParamsInfo;
import kd.bos.eye.api.dtx.entity.methodparams.SearchParam;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class MethodParamsHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        Map<String, Object> dataMap = new HashMap<>();
        MethodParamsDao methodParamsDao = new MethodParamsDao();
        try {
            SearchParam searchParam = ExchangeVueUtils.parseJsonFromPost(exchange, SearchParam.class);
            // The list the DAO returns is sent as it is; this handler does no filtering or
            // ordering.
            List<MethodParamsInfo> methodParamsInfos = methodParamsDao.getMethodParams(searchParam);
            dataMap.put("methodParamsInfos", methodParamsInfos);
            response.put("code", 0);
            response.put("data", dataMap);
            response.put("msg", "success");
        } catch (Exception e) {
            // On any exception the client gets code -1, null data and the exception's message
            // instead of a partial result.
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }
}
