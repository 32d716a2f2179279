/*
 * Serves the call details of one API over a time window. It reads start, end and apiName from the
 * request and asks the storage inherited from APICallHandler for the matching records. It can drop
 * records below a duration threshold, then writes an ApiResponse as JSON: code 0 with the data, or
 * code -1 with a message on any failure.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * desc: api调用信息详情
 */
public class APICallDetailHandler extends APICallHandler {

    private static final Log log = LogFactory.getLog(APICallDetailHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException{

        ApiResponse response = new ApiResponse();
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Map<String, String> params = getParams(exchange, false);
            String start = params.get("start");
            String end = params.get("end");
            String apiName = params.get("apiName");

            // Both dates use the yyyy-MM-dd HH:mm:ss pattern, and a missing end means up to now.
            // Start has no default, so a missing or malformed start ends in the catch block below.
            List<Map<String, Object>> list = storage.apiCallDetail(dateFormat.parse(start), end != null ? dateFormat.parse(end) : new Date(), apiName);

            String durationMicros = params.get("durationMicros");
            List<Map<String, Object>> filteredList;
            if(durationMicros != null) {// 根据前端传来的用户自定义的“耗时过滤范围(毫秒)”进行数据过滤
                // The threshold arrives in milliseconds while the records hold microseconds, so a
                // value of 200 becomes 200000.
                long minDurationMicros = Long.parseLong(durationMicros) * 1000;
                filteredList = list.stream().filter(map -> {
                    Object durationMicrosObj = map.get("durationMicros");
                    // Keeps only records whose durationMicros is a Number strictly above the
                    // threshold; a record with the field absent or non-numeric is dropped.
                    return durationMicrosObj instanceof Number && ((Number)durationMicrosObj).longValue() > minDurationMicros;
                }).collect(Collectors.toList());
            } else {
                filteredList = list;
            }

            response.setCode(0);
            response.setData(filteredList);

        } catch (Exception e) {
            log.error("API监控详细信息查询异常，异常信息：", e);
            // Every failure, date parse errors included, becomes code -1 with the exception
            // message appended to the localized text.
            response.setCode(-1);
            response.setMsg(LangRes.get("APICallHandler_1","API monitoring query exception, exception information: " + e.getMessage()));
        }

        writeJson(JSONUtils.toString(response), exchange);

    }

}
