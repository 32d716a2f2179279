/*
 * Fetches every span of one trace from the Zipkin server's v2 API and returns them as a JSON array
 * in the data field. When trace governance is off it replies code 0 with enable false and the
 * config key instead, and never calls the server. A trace that is not found gives code -1 with a
 * not-found message. A failed call gives -1 with the server's body if one was read, otherwise the
 * exception message.
 */
package kd.bos.eye.api.trace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.monitor.util.HttpClients;
import kd.bos.util.JSONUtils;

/**
 * 链路详情（页面 #/trace-new?traceId=...）：参数 traceId，返回该链路的所有span（链路服务器的 /api/v2/trace/{traceId}，
 * 同 /eye/tc 的链路服务器）。链路治理开关 gov.trace.enable 关闭时同拓扑页返回 {enable:"false", key:"gov.trace.enable"}
 */
public class TraceHandlerV2 extends AbstractHttpHandler {

    /**
     * Read timeout is the property value in seconds times 1000; the default gives 60000 ms.
     */
    private static final int TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60")) * 1000;

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        if (!GovernConfigs.getTraceEnable()) {
            Map<String, Object> retMap = new HashMap<>(2);
            retMap.put("enable", "false");
            retMap.put("key", "gov.trace.enable");
            response.setCode(0);
            response.setData(retMap);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }
        // traceId is not checked; a null value is concatenated into the URL as the text null.
        String traceId = ExchangeVueUtils.parseParameters(exchange).get("traceId");
        String body = null;
        try {
            body = HttpClients.get(TraceServiceHandler.zipkinUrl() + "/api/v2/trace/" + traceId, null, 5000, TIME_OUT);
            // fastjson returns null for an empty body, which is what the null checks below rely
            // on.
            JSONArray spans = JSON.parseArray(body);
            // 链路不存在时链路服务器应答 404，无内容
            response.setCode(spans == null ? -1 : 0);
            response.setMsg(spans == null ? "trace not found: " + traceId : "success");
            response.setData(spans);
        } catch (Exception e) {
            // 链路服务器不可达或错误应答（如链路不存在）
            response.setCode(-1);
            // body is non-null only when the GET returned and parsing then failed, so in that case
            // the raw body is shown instead of the parser's message.
            response.setMsg(body == null ? e.getMessage() : body);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
