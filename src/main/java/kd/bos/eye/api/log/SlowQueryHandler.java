/*
 * Handles an HTTP POST whose JSON body is a log query. It converts the query's time range to
 * Dates, runs it through the LogQuery from LogQueryFactory, and writes JSON back with code 0 and
 * data, or code -1 and msg. Exceptions from parsing or querying are caught in handle0, so a JSON
 * body is written for every request.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class SlowQueryHandler extends AbstractHttpHandler {


    private final static OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * Begin and end strings in the request must match this formatter, or parsing throws and the
     * reply is code -1.
     */
    private final DateTimeFormatter formatter = LogQueryUtils.getDateTimeFormatter();


    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // Filled by getQueryResult, or in the catch block with the exception message, before it is
        // serialized.
        Map<String, Object> response = new HashMap<>(8);
        try {
            getQueryResult(exchange, response);
        } catch (Exception e) {
            response.put("code", -1);
            response.put("msg",  "query log exception. message: " + e.getMessage());
        }

        String json = JSONUtils.toString(response);

        writeJson(json, exchange);
    }

    private void getQueryResult(HttpExchange exchange, Map<String, Object> response) throws IllegalAccessException, IOException, InstantiationException, ParseException {
        LogQueryRequest req = ExchangeVueUtils.parsePostJson(exchange, LogQueryRequest.class);


        // A null request is handled the same way as a missing time range.
        List<String> time = req != null ? req.getTime() : null;
        if (time != null) {
            // The list needs at least two entries; a shorter list throws, and handle0 turns that
            // into code -1.
            LocalDateTime beginTime = LocalDateTime.parse(time.get(0), formatter);
            LocalDateTime endTime = LocalDateTime.parse(time.get(1), formatter);
            LogQuery query = LogQueryFactory.getLogQuery();

            QueryResult result = query.query(req.getAppName(), req.getAppId(), req.getOpKey(), req.getOpMethod(), req.getFormId(),
                    req.getFormName(), req.getClassName(), req.getMethodName(), req.getInstanceId(),
                    req.getTraceId(), req.getUserID(), req.getUserName(), req.getTenantId(),
                    req.getAccountId(), req.getLevel(), req.getSize(),
                    Date.from(beginTime.atZone(ZoneId.systemDefault()).toInstant()),
                    Date.from(endTime.atZone(ZoneId.systemDefault()).toInstant()),
                    req.getKeyword(), req.isSlowQuery(), req.getSlowQueryType(), req.getIp(), req.getCost());

            // Only result code 0 counts as success; any other code passes on the result's message.
            if (result.getCode() == 0) {
                response.put("data", result.getData());
                response.put("code", 0);
            } else {
                response.put("code", -1);
                response.put("msg", result.getMsg());
            }
        } else {
            response.put("code", -1);
            // Localized message that the query time must not be empty, with built-in default text.
            response.put("msg", LangRes.get("LogQueryHandler_70","查询时间不能为空"));
        }
    }



}
