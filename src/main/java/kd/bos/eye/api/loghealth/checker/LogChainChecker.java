/*
 * Tests the logging path end to end: it writes an error line tagged with a random UUID, pauses,
 * and queries the log store for it. A hit gives SUCCESS. Otherwise the age of a log from a wider
 * one-hour query separates BLOCKING, which reports that age as latency, from ERROR, where nothing
 * was found or the query failed. Both queries use UTC windows built by getTimeRange.
 */
package kd.bos.eye.api.loghealth.checker;

import com.alibaba.fastjson.JSONArray;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.api.loghealth.entity.result.LogChainResult;
import kd.bos.eye.api.loghealth.entity.status.LoggingStatus;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志链路检测器
 */
public class LogChainChecker {
    private static final Log logger = LogFactory.getLog(LogChainChecker.class);
    /**
     * The UUID is appended to this prefix, and only the UUID is used as the search keyword.
     */
    private static final String TEST_MESSAGE = "[log-health-message]: id = ";

    public static LogChainResult check() {
        String id = UUID.randomUUID().toString();

        LogChainResult logChainResult = new LogChainResult();

        String message = TEST_MESSAGE + id;
        logger.error(message);

        LogHealthUtils.waitForSomething(3000);

        // Latency is "0" on success and is not set on ERROR.
        if (queryTestLog(id)) {
            logChainResult.setLoggingStatus(LoggingStatus.SUCCESS);
            logChainResult.setLatency("0");
            logChainResult.setMessage(LoggingStatus.SUCCESS.getMessage());
            return logChainResult;
        }

        // -1 means no log was found in the hour either side of now, or the query failed.
        long logLatency = queryLastLogLatency();
        if (logLatency == -1) {
            logChainResult.setLoggingStatus(LoggingStatus.ERROR);
            logChainResult.setMessage(LoggingStatus.ERROR.getMessage());
        } else {
            logChainResult.setLoggingStatus(LoggingStatus.BLOCKING);
            logChainResult.setLatency(String.valueOf(logLatency));
            logChainResult.setMessage(LoggingStatus.BLOCKING.getMessage());
        }

        return logChainResult;
    }

    /**
     * ES中是否能查询到日志信息
     */
    private static boolean queryTestLog(String message) {
        LogQueryRequest logQueryRequest = new LogQueryRequest();
        logQueryRequest.setKeyword(message);
        logQueryRequest.setClassName(LogChainChecker.class.getName());
        logQueryRequest.setTime(getTimeRange(10));
        logQueryRequest.setSize(1);
        try {
            String result = LogQueryUtils.query(logQueryRequest);
            JSONArray array = LogQueryUtils.jsonToDataArray(result);
            return array.size() > 0;
        } catch (Exception e) {
            logger.error("query log for checking log health is failed. ERROR_INFO: " , e);
            return false;
        }
    }

    /**
     * 获取ES中最新的一条数据的延迟
     */
    private static long queryLastLogLatency() {
        LogQueryRequest logQueryRequest = new LogQueryRequest();
        logQueryRequest.setTime(getTimeRange(60));
        logQueryRequest.setSize(1);

        try {
            String result = LogQueryUtils.query(logQueryRequest);
            JSONArray array = LogQueryUtils.jsonToDataArray(result);
            if (array.size() == 0) {
                return -1;
            }

            String time = (String) array.getJSONObject(0).get("@timestamp");

            // The trailing 'Z' is matched as a literal, so the timestamp becomes a zone-less time
            // that is compared with the UTC "now" below.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            LocalDateTime last = LocalDateTime.from(formatter.parse(time));

            Duration duration = Duration.between(last, LocalDateTime.now(ZoneOffset.UTC));
            return duration.toMillis();
        } catch (Exception e) {
            logger.error("query log for checking log health is failed. ERROR_INFO: " , e);
            return -1;
        }
    }

    /**
     * Returns now minus and plus the given minutes in UTC as two strings in the shared pattern.
     * minutes 10 at 12:00:00.000 gives 11:50:00.000Z and 12:10:00.000Z.
     */
    private static List<String> getTimeRange(int minutes) {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

        LocalDateTime start = now.minusMinutes(minutes);
        LocalDateTime end = now.plusMinutes(minutes);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        List<String> timeRange = new ArrayList<>();
        timeRange.add(formatter.format(start));
        timeRange.add(formatter.format(end));

        return timeRange;
    }
}
