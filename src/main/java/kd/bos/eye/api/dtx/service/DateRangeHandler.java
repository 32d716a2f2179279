/*
 * Tells the client which dates a report may cover, as startDate and endDate strings in
 * DateRangeDao's format. A real-time report runs from the stored real-time start date to today.
 * Any other kind runs from the archive start date to yesterday.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.dtx.dao.reporter.DateRangeDao;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class DateRangeHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        DateRangeDao dateRangeDao = new DateRangeDao();
        Map<String, String> dataMap = new HashMap<>();
        try {
            ReporterSearchParam reporterSearchParam = ExchangeVueUtils.parseJsonFromPost(exchange, ReporterSearchParam.class);
            // A missing body also takes the real-time branch. With the constant first, a null
            // reporterType simply fails the match instead of throwing.
            if (null == reporterSearchParam || "realTime".equals(reporterSearchParam.getReporterType())) {
                String startArchiveDate = dateRangeDao.getStartRealTimeDate();
                dataMap.put("startDate", startArchiveDate);
                dataMap.put("endDate", LocalDate.now().format(DateRangeDao.dateTimeFormatter));
            } else {
                String startArchiveDate = dateRangeDao.getStartArchiveDate();
                dataMap.put("startDate", startArchiveDate);
                // The archive range ends one day before today's date, where today comes from
                // LocalDate.now() in the server's default time zone.
                dataMap.put("endDate", LocalDate.now().minusDays(1).format(DateRangeDao.dateTimeFormatter));
            }

            response.put("code", 0);
            response.put("data", dataMap);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
