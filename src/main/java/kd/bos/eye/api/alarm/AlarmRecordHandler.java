/*
 * Serves alarm-record requests that are routed by the path segment after "/record/". "list" reads
 * its filters and paging from a JSON body and returns one page of records plus the matching total.
 * "delete" takes an id from the query string, removes that row and writes an operation log entry.
 * The response starts with code -1 and is set to 0 only on success, so an unknown endpoint returns
 * -1 with empty data.
 */
package kd.bos.eye.api.alarm;

import com.alibaba.fastjson.JSON;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class AlarmRecordHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(AlarmRecordHandler.class);

    private static final String PLACEHOLDER = "/record/";
    /**
     * Used as the prefix for this handler's LangRes keys.
     */
    private final String CLASS_SIMPLENAME = getClass().getSimpleName();
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        Map<String, Object> map = new HashMap<>(4);
        response.setData(map);

        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        // The endpoint is the text after the first "/record/", so "/x/record/list" yields "list".
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());
        try {
            if (endPoint.equals("list")) {
                //请求参数放到body里面
                Map<String, Object> paramMap = getBodyToMap(exchange);
                String state = (String) paramMap.get("state");
                // state is optional; when it is given, it must map to a RecordState, or the
                // request is refused with its own response and an early return.
                if (StringUtils.isNotEmpty(state)) {
                    RecordState recordState = RecordState.getValueOf(state);
                    if (recordState == null) {
                        response.setMsg(LangRes.get(CLASS_SIMPLENAME + "_0", "Illegal request, intercepted", new Object[0]));
                        writeJson(JSONUtils.toString(response), exchange);
                        return;
                    }
                }
                String alarmConfigName = (String) paramMap.get("alarmConfigName");
                String alarmTime = (String) paramMap.get("alarmTime");
                // page and size must arrive as JSON integers; a missing one fails on unboxing and
                // ends in the catch block with code -1.
                int page = (Integer) paramMap.get("page");
                int size = (Integer) paramMap.get("size");
                List<Map<String, String>> recordMapList = AlarmRecordDbHelper.findRecordPage(alarmConfigName, state, alarmTime, page, size);
                map.put("recordList", recordMapList);
                // The total applies the same three filters as the page query, without paging.
                int recordTotal = AlarmRecordDbHelper.getRecordTotal(alarmConfigName, state, alarmTime);
                map.put("total", recordTotal);
                response.setCode(0);
            } else if (endPoint.equals("delete")) {
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                // Without an id, nothing is deleted and the code stays -1. The deleted-row count
                // is not checked, so code 0 is set whether or not a row matched.
                if(params.containsKey("id")){
                    deleteAlarmRecord(params.get("id"));
                    OPLOGGER.opLog(exchange, OpType.DELETE,LangRes.get("AlarmRecordHandler_1", "告警记录", new Object[0]), LangRes.get("AlarmRecordHandler_3", "删除告警记录数据,主键id:", new Object[0])+params.get("id"));
                    response.setCode(0);
                }
            }
        }catch(Exception ex){
            // Only the exception message is logged, not the stack trace.
            LOGGER.error("alarmRecordException:{}", ex.getMessage());
            response.setCode(-1);
            response.setMsg("alarmRecord exception, message: " + ex.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    //通过post获取参数
    private Map<String,Object> getBodyToMap(HttpExchange exchange) throws IOException {
        // 通过InstreamReader转为json字符串
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        // The whole body is read as UTF-8 text and trimmed before it is parsed as a JSON object.
        String query = CharStreams.toString(isr);
        String trimmed = kd.bos.dataentity.utils.StringUtils.trimToNull(query);
        return JSON.parseObject(trimmed,Map.class);
    }

    //删除告警记录（t_monitor_alarm_record）一条数据
    private int deleteAlarmRecord(String fid){
        // The id is bound as the single string parameter, and the count of deleted rows is
        // returned.
        List<Object> deleteList = new ArrayList<>(1);
        DBRequest dbRequest = new DBRequest();
        String deleteSql = "delete from t_monitor_alarm_record where fid = ?";
        deleteList.add(fid);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        return MetadataFactory.getStatement().executeDelete(dbRequest);
    }
}
