/*
 * Records an operation-log entry from an HTTP request. The opType, opObject and description
 * parameters are read, and opType is matched against five fixed names to pick an OpType. The entry
 * is then written through the shared logger together with the exchange. A JSON ApiResponse is
 * always written back, with code -1 and a localized message when anything throws.
 */
package kd.bos.eye.api.oplog.add;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * add operation log handler, base the Oplogger use.
 *
 */
public class AddOpDataHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = this.getParams(exchange, false);
            String opType = params.get("opType");
            String opObject = params.get("opObject");
            String description = params.get("description");
            // Matching is exact and case-sensitive, so an absent or unrecognised opType logs
            // nothing and the response goes out without an error code being set.
            if("OPEN".equals(opType)) {
                OPLOGGER.opLog(exchange, OpType.OPEN, opObject, description);
            } else if("ADD".equals(opType)) {
                OPLOGGER.opLog(exchange, OpType.ADD, opObject, description);
            } else if("EDIT".equals(opType)) {
                OPLOGGER.opLog(exchange, OpType.EDIT, opObject, description);
            } else if("DELETE".equals(opType)) {
                OPLOGGER.opLog(exchange, OpType.DELETE, opObject, description);
            } else if("EXECUTE".equals(opType)) {
                OPLOGGER.opLog(exchange, OpType.EXECUTE, opObject, description);
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(LangRes.get("AddOpDataHandler_1", "新增操作日志失败，异常信息：") + e);
        }
        this.writeJson(JSONUtils.toString(response), exchange);
    }
    
}
