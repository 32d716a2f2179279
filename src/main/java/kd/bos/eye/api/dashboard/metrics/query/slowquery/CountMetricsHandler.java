/*
 * Counts slow-log entries for a dashboard text widget. query wraps count so that any failure is
 * logged and shown as 0. count reads the time window and the optional type, app and instance
 * filters from the parameter, builds a condition map, and asks the LogQuery from LogQueryFactory
 * how many entries match. The number is returned as plain text with an empty unit.
 */
package kd.bos.eye.api.dashboard.metrics.query.slowquery;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.log.LogQuery;
import kd.bos.eye.api.log.LogQueryFactory;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CountMetricsHandler implements IMetricsData {
    private static final Log log = LogFactory.getLog(CountMetricsHandler.class);
    /**
     * Start and end strings must match this formatter's pattern, or parsing throws and query
     * reports a count of 0.
     */
    private final DateTimeFormatter formatter = LogQueryUtils.getDateTimeFormatter();

    private static final String SLOW_TYPE = "type";
    private static final String SLOW_TYPE_KEY = "slowQueryType";
    private static final String SLOW_CLASS = "kd.bos.slowlog.SlowLogger";
    private static final String CLASS_NAME = "className";

    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        int count = 0;
        TextChartData textChartData = new TextChartData();
        try {
            // Exceptions are swallowed here, so a malformed time or a failing log backend yields
            // "0" rather than an error response.
            count = count(parameter);
        } catch (Exception e) {
            log.error("Count Slow query error={}", e.getMessage());
        }
        textChartData.setText(String.valueOf(count));
        textChartData.setUnit("");
        return textChartData;
    }

    private int count(BaseQueryParameter parameter) {
        int count = 0;
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        String type = (String) parameter.getExtensionParameter().get(SLOW_TYPE);
        String appName = (String) parameter.getExtensionParameter().get("appName");
        String instanceId = (String) parameter.getExtensionParameter().get("instanceId");
        // The parsed times carry no zone; the call below reads them as UTC when building the Date
        // bounds.
        LocalDateTime beginTime = LocalDateTime.parse(start, formatter);
        LocalDateTime endTime = LocalDateTime.parse(end, formatter);
        //查询条件
        Map<String, String> condition = new HashMap<>();
        if (StringUtils.isNotEmpty(type)) {
            // The type is matched without regard to case, so "Web", "RPC" or "sql" map to the
            // slow-logger type names. Any other non-empty value is passed through unchanged; for
            // example, "custom" filters on slowQueryType=custom.
            if ("web".equals(type.toLowerCase(Locale.ENGLISH))) {
                condition.put(SLOW_TYPE_KEY, "SlowLogger-WEB");
            } else if ("rpc".equals(type.toLowerCase(Locale.ENGLISH))) {
                condition.put(SLOW_TYPE_KEY, "SlowLogger-RPC");
            } else if ("sql".equals(type.toLowerCase(Locale.ENGLISH))) {
                condition.put(SLOW_TYPE_KEY, "SlowLogger-JDBC");
            } else {
                condition.put(SLOW_TYPE_KEY, type);
            }
        }
        if (StringUtils.isNotEmpty(instanceId)) {
            condition.put("instanceId", instanceId);
        }
        if (StringUtils.isNotEmpty(appName)) {
            condition.put("appName", appName);
        }
        // Always restricts the count to entries from the slow-logger class, so even with no other
        // filter only slow-log lines are counted.
        condition.put(CLASS_NAME, SLOW_CLASS);
        LogQuery query = LogQueryFactory.getLogQuery();
        // Both bounds are converted at UTC, so "10:00" becomes 10:00Z whatever the server's
        // default zone is.
        count = query.countLogQuery(Date.from(beginTime.atZone(ZoneId.of("UTC")).toInstant()), Date.from(endTime.atZone(ZoneId.of("UTC")).toInstant()), condition);
        return count;
    }

}
