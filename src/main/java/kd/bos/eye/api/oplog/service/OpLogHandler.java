/*
 * Serves operation log queries: parses the posted JSON body into an OpLogQueryParam, asks
 * OpLogDbHelper for matching rows and returns them in an ApiResponse with code 0 and message
 * success.
 */
package kd.bos.eye.api.oplog.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

import kd.bos.eye.api.oplog.OpLogDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 操作日志查询
 */
public class OpLogHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(OpLogHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            OpLogQueryParam param = ExchangeVueUtils.parseJsonFromPost(exchange, OpLogQueryParam.class);
            List<OpLogResponse> opLogs = OpLogDbHelper.queryOpLogsByParam(param);
            response.setCode(0);
            response.setMsg("success");
            response.setData(opLogs);
        } catch (Exception e) {
            log.error("query operation logs error: ", e);
            response.setCode(-1);
            response.setMsg("query operation logs exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
