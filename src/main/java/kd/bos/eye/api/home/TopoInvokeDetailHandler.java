/*
 * Returns the top invocations between a source and a target for a time window, read from the
 * configured storage backend with the ordering and filters the request gives. When the API-call
 * switch is off it replies with code 0, a localized message, and data naming gov.apicall.enable,
 * and queries nothing. Any other failure, including a missing or non-numeric topLine or usedTime,
 * becomes code -1 with the stack trace.
 */
package kd.bos.eye.api.home;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * perf detail api
 */
public class TopoInvokeDetailHandler extends TopoHandler {
    /**
     * Resolved once at class load from the shared storage-type property, defaulting to
     * elasticsearch.
     */
    private final static StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
    private final static Storage storage = StorageFactory.getStorage(storageType);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse<>();
        try {
            if (!GovernConfigs.getApicallEnable()) {
                Map<String, Object> retMap = new HashMap<>(8);
                // Code 0 here, unlike TopoDetailHandler's -1 for the same switch, so callers tell
                // this reply apart by data.enable.
                response.setCode(0);
                retMap.put("enable", "false");
                retMap.put("key", "gov.apicall.enable");
                response.setMsg(LangRes.get("TopoInvokeDetailHandler_0", "Topological call details rely on API monitoring. Please enable API monitoring in system configuration -> feature toggle", new Object[0]));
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
            String orderType = params.get("orderType");
            // Integer.parseInt rejects a null or non-numeric value, so topLine is required, and
            // usedTime below is required too.
            int topLine = Integer.parseInt(params.get("topLine"));
            // 秒转毫秒
            int usedTime = Integer.parseInt(params.get("usedTime")) * 1000;
            String rangeOrder = params.get("rangeOrder");

            // orderType and rangeOrder are forwarded as strings and may be null; a missing end
            // means now.
            JSONObject apiInvoker = storage.queryInvokeDetail(dateFormat.parse(start),
                    end != null ? dateFormat.parse(end) : new Date(), source, target, orderType, topLine, usedTime,
                    rangeOrder);

            // Only the "data" member of the storage result is returned.
            response.setData(apiInvoker.get("data"));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

}
