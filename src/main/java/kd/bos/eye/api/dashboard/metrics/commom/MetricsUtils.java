/*
 * Small helpers for dashboard metric queries: parsing front-end UTC timestamps, building daily
 * index names through MetricsCondition, rounding and number formatting.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.util.StringUtils;

/**
 * 大盘指标查询工具
 */
public class MetricsUtils {

    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * 解析前端传入的UTC时间, 格式 yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static Date parseDate(String date) {
        if (StringUtils.isEmpty(date)) {
            return null;
        }
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
        // GMT zone makes the literal Z read as UTC.
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException("Dashboard query metrics: parser date error,", e);
        }
    }

    /**
     * 时间段内的按天索引, 数量不超过 Constant.SEARCH_RANGE_MAX
     */
    public static String[] getIndices(String indexPre, Date start, Date end) {
        // The constructor fills in the cluster prefix, which setIndexPre then replaces with the
        // given one.
        MetricsCondition condition = new MetricsCondition();
        condition.setIndexPre(indexPre);
        condition.setStart(start);
        condition.setEnd(end);
        return condition.getIndices();
    }

    public static int floatToInt(float value) {
        // Rounds half up: 2.5f gives 3, -2.5f gives -2.
        return Math.round(value);
    }

    /**
     * 格式化数值, pattern 为空时保留两位小数
     */
    public static String format(float value, String pattern) {
        // For example 3.14159f with an empty pattern formats as 3.14.
        return new DecimalFormat(StringUtils.isEmpty(pattern) ? "0.00" : pattern).format(value);
    }
}
