/*
 * Answers an HTTP request with the event records in a time window, plus the tree of top-level
 * event types, wrapped in an ApiResponse and written as JSON. The storage backend is chosen once,
 * when the class loads, from a system property. Each request parses its dates, queries that
 * storage, and converts the event types recursively into plain maps with localized descriptions.
 * On any failure the response carries code -1 and a message instead of data, and JSON is written
 * in both cases.
 */
package kd.bos.eye.api.eventdata;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.StorageType;
import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.EventTypeManager;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class EventDataHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(EventDataHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * Read once at class load; when the property is unset, the ELASTICSEARCH value is used.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
    private static final Storage storage;

    static {
        // Runs after storageType is initialized because static initializers execute in textual
        // order.
        storage = StorageFactory.getStorage(storageType);
    }
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse();

        try {
            // Created per request because SimpleDateFormat keeps mutable parse state; input must
            // match the pattern exactly, seconds included.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, String> params = getParams(exchange, false);
            String startDate = params.get("startDate");
            String endDate = params.get("endDate");
            // startDate is required: if it is absent or malformed, parse throws and the catch
            // below turns the response into code -1.
            Date start = dateFormat.parse(startDate);
            // A missing endDate means the window ends at the current time.
            Date end = endDate!=null?dateFormat.parse(endDate):new Date();
            // 获取事件数据
            List<Map<String, Object>> eventDataList = storage.eventData(start, end, params);

            // 获取事件类型
            List<EventType> eventTypeList = EventTypeManager.getAllFirstEventType();

            List<Map<String, Object>> eventTypeMapList = convertEventTypesToMaps(eventTypeList);

            // The data object holds two keys: eventDataList holds the raw storage rows and
            // eventTypeList holds the converted type tree.
            Map<String, Object> retMap = new HashMap(2);
            retMap.put("eventDataList", eventDataList);
            retMap.put("eventTypeList", eventTypeMapList);

            response.setCode(0);
            response.setData(retMap);
        } catch (Exception e) {
            // The message embeds the exception's toString, so the caller sees the exception class
            // and its text.
            logger.error("EventDataException：", e);
            response.setCode(-1);
            response.setMsg("EventDataException：" + e);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Depth-first conversion: each type becomes a map of parentName, name, a desc looked up in
     * LangRes by name with the type's own desc as fallback, and subTypes converted by recursion. A
     * null subTypes is kept as an explicit null entry rather than an empty list.
     */
    private List<Map<String, Object>> convertEventTypesToMaps(List<EventType> eventTypes) {
        List<Map<String, Object>> eventTypeMapList = new ArrayList<>(eventTypes.size());
        for (EventType eventType : eventTypes) {
            Map<String, Object> eventTypeMap = new HashMap<>();
            eventTypeMap.put("parentName", eventType.getParentName());
            eventTypeMap.put("name", eventType.getName());
            String key = eventType.getName();
            String def = eventType.getDesc();
            String desc = LangRes.apm.getString(key,def);
            eventTypeMap.put("desc", desc);

            List<EventType> subTypes = eventType.getSubTypes();
            if (subTypes != null) {
                List<Map<String, Object>> subTypesMaps = convertEventTypesToMaps(subTypes);
                eventTypeMap.put("subTypes", subTypesMaps);
            } else {
                eventTypeMap.put("subTypes", null);
            }

            eventTypeMapList.add(eventTypeMap);
        }

        return eventTypeMapList;
    }
}
