/*
 * Returns call details between a source and a target for a time window, covering either API calls
 * or calls to one middleware type, read from the configured storage backend. It first checks the
 * API-call switch; when the switch is off it replies with code -1, a localized message, and data
 * naming gov.apicall.enable. Any exception, including a date that fails to parse, becomes code -1
 * with the stack trace as the message.
 */
package kd.bos.eye.api.home;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 拓扑调用详情接口，依赖API监控开关
 */
public class TopoDetailHandler extends TopoHandler {
    /**
     * Resolved once at class load from the same property the other topology handlers use,
     * defaulting to elasticsearch.
     */
    private final static StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
    private final static Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        try {
            if (!GovernConfigs.getApicallEnable()) {
                // Disabled-switch reply with code -1, unlike TopoHandler and
                // TopoInvokeDetailHandler, which answer their switch checks with code 0; it
                // returns right after writing.
                Map<String, Object> retMap = new HashMap<>(8);
                response.setCode(-1);
                retMap.put("enable", "false");
                retMap.put("key", "gov.apicall.enable");
                response.setMsg(LangRes.get("TopoDetailHandler_0", "Topological call details depend on API monitoring. Please enable API monitoring in system configuration -> feature toggle", new Object[0]));
                response.setData(retMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String start = params.get("start");
            String end = params.get("end");
            String source = params.get("source");
            String target = params.get("target");
            String apiName = params.get("apiName");
            String type = params.get("type");
            JSONObject apiInvoker;
            // An absent type or "cloud" queries API invocations. Any other type value is passed to
            // storage and queries that component's invocations. A missing end means now.
            if (StringUtils.isEmpty(type) || "cloud".equals(type)) {
                // api
                apiInvoker = storage.queryApiInvoker(dateFormat.parse(start),
                        end != null ? dateFormat.parse(end) : new Date(), source, target, apiName);
            } else {
                // middleware
                apiInvoker = storage.queryComponentInvoker(dateFormat.parse(start),
                        end != null ? dateFormat.parse(end) : new Date(), source, target, type, apiName);
            }

            // Only the "data" member of the storage result goes back to the client.
            response.setData(apiInvoker.get("data"));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

}
