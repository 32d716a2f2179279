/*
 * Dispatches rate-limiter scene requests by the path segment after /ratelimiter/. Query returns
 * the service's list. Add and update parse the body into LimiterSceneInfo, write it through
 * LimiterSceneService, publish the same change through the Eye config service and record an
 * operation log. Delete does the same with an id parameter. Every outcome is wrapped in an
 * ApiResponse with code 0 or -1 and written as JSON.
 */
package kd.bos.eye.api.limiter;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.limiter.entity.LimiterSceneInfo;
import kd.bos.eye.api.limiter.manager.LimiterSceneManager;
import kd.bos.eye.api.limiter.service.LimiterSceneService;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 限流（并发控制）场景管理：/eye/ratelimiter[/query|/add|/update|/delete]，变更通过配置服务同步到各节点
 */
public class LimiterSceneHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(LimiterSceneHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final String PLACEHOLDER = "/ratelimiter/";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        String reqPath = exchange.getRequestURI().getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        // For example, /eye/ratelimiter/add finds the placeholder at 4, so the action is
        // substring(17), which is add. /eye/ratelimiter has no trailing slash, so pos is -1 and
        // the action defaults to query. /eye/ratelimiter/ gives an empty action, which is also
        // handled as query.
        String action = pos < 0 ? "query" : reqPath.substring(pos + PLACEHOLDER.length());
        String opObject = LangRes.get("LimiterSceneHandler_0", "限流场景");
        try {
            if ("query".equals(action) || "".equals(action)) {
                response.setData(LimiterSceneService.queryLimiterList());
            } else if ("add".equals(action) || "update".equals(action)) {
                LimiterSceneInfo info = ExchangeVueUtils.parseJsonFromPost(exchange, LimiterSceneInfo.class);
                // A null body or an empty scene code ends the request before any write, sync or
                // log.
                if (info == null || StringUtils.isEmpty(info.getSceneCode())) {
                    response.setCode(-1);
                    response.setMsg(LangRes.get("LimiterSceneHandler_1", "场景编码不能为空"));
                } else if ("add".equals(action)) {
                    // The local change comes first, then saveConfig, then the log. If the service
                    // call throws, nothing is published or logged.
                    LimiterSceneService.addLimiterList(info);
                    LimiterSceneManager.getEyeConfigService().saveConfig("add", JSONUtils.toString(info));
                    OPLOGGER.opLog(exchange, OpType.ADD, opObject, info.getSceneCode());
                    response.setData(info);
                } else {
                    LimiterSceneService.updateLimiterList(info);
                    LimiterSceneManager.getEyeConfigService().saveConfig("update", JSONUtils.toString(info));
                    OPLOGGER.opLog(exchange, OpType.EDIT, opObject, info.getSceneCode());
                    response.setData(info);
                }
            } else if ("delete".equals(action)) {
                Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
                // Delete reads id from the request parameters and leaves the response data unset.
                String id = params.get("id");
                LimiterSceneService.deleteLimiterList(id);
                LimiterSceneManager.getEyeConfigService().saveConfig("delete", id);
                OPLOGGER.opLog(exchange, OpType.DELETE, opObject, id);
            } else {
                response.setCode(-1);
                response.setMsg("unsupported action: " + action);
            }
        } catch (Exception e) {
            // Any failure is logged and turned into code -1 with the exception message. The
            // response is still written below.
            LOGGER.error("ratelimiter " + action + " error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
