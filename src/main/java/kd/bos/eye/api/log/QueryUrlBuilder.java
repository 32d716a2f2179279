/*
 * Builds the search URL for a log query from the base URL of the request's data source, a
 * comma-separated list of daily index names covering the request's time range, and a _search path
 * whose flags tolerate missing indices. Index names are each configured prefix followed by a
 * yyyy-MM-dd date for every day from start to end. Only the first maxRange names in descending
 * string order are kept. If the range cannot be turned into names, the cluster name plus "-log-"
 * plus today's date is used instead.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

/**
 * 获取查询路径
 */
@Deprecated
public class QueryUrlBuilder {
    /**
     * Computed once at class load from the cluster name and used only in the fallback index name.
     */
    private static final String INDEX_PRE = Instance.getClusterName() + "-log-";
    public static final String INDEX_SUFFIX = "-";
    private LogQueryRequest queryRequest;

    private QueryUrlBuilder(LogQueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public static QueryUrlBuilder build(LogQueryRequest queryRequest) {
        return new QueryUrlBuilder(queryRequest);
    }

    public String builder() {
        String url = LogDataSourceManager.getDataSourceByNumber(queryRequest.getDatasource()).getUrl();
        if (StringUtils.isEmpty(url)) {
            throw new NullPointerException("monitor url is null");
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url + getIndices() + "/_search?ignore_unavailable=true&allow_no_indices=true";
    }

    /**
     * 获取查询对应的索引
     * 实际查询时可能会多个索引一起，根据时间段返回需要查询的索引
     * eg:
     * http://ip:port/en_monitor-log-2021-03-12/_search?ignore_unavailabl=true
     *
     * @return 索引名称, 以","分割
     */
    private String getIndices() {
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> time = queryRequest.getTime();

        // The cap comes from the monitor.log.maxSearchRange system property and defaults to 5.
        int maxRange = Integer.getInteger("monitor.log.maxSearchRange", 5);
        Set<String> betweenTime = new TreeSet<>();

        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
        String[] indices;
        try {
            Date startTime = sdfUTC.parse(time.get(0));
            Date endTime = sdfUTC.parse(time.get(1));

            // Day boundaries are taken in the JVM default zone, although the inputs were parsed as
            // UTC.
            Calendar sCalendar = Calendar.getInstance();

            sCalendar.setTime(startTime);
            int year = sCalendar.get(Calendar.YEAR);
            int month = sCalendar.get(Calendar.MONTH);
            int day = sCalendar.get(Calendar.DATE);
            sCalendar.set(year, month, day, 0, 0, 0);

            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(endTime);
            year = eCalendar.get(Calendar.YEAR);
            month = eCalendar.get(Calendar.MONTH);
            day = eCalendar.get(Calendar.DATE);
            eCalendar.set(year, month, day, 0, 0, 0);
            String index = LogDataSourceManager.getDataSourceByNumber(queryRequest.getDatasource()).getIndex();
            // The configured index is a comma-separated list of prefixes; each one gets a trailing
            // "-" if it lacks it, so "app-log,biz" gives "app-log-" and "biz-".
            String[] split = index.trim().split(",");
            for (int i = 0, n = split.length; i < n; i++) {
                if (!split[i].endsWith(INDEX_SUFFIX)) {
                    split[i] = split[i] + INDEX_SUFFIX;
                }
            }

            // Adds one name per prefix for each day before the end day; with prefix "a-" from
            // 2021-03-10 to 2021-03-12 the loop adds a-2021-03-10 and a-2021-03-11.
            while (sCalendar.before(eCalendar)) {
                for (int i = 0, count = split.length; i < count; i++) {
                    betweenTime.add(split[i] + outFormat.format(sCalendar.getTime()));
                }
                sCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // The end day is always added for every prefix, and the TreeSet drops it if the loop
            // already added it.
            for (String pre : split) {
                betweenTime.add(pre + outFormat.format(eCalendar.getTime()));
            }
            // The order is by whole string, so with prefixes "a-" and "b-" over three days and a
            // cap of 5, the result is b-12, b-11, b-10, a-12, a-11 (dates shortened) and a-10 is
            // dropped.
            int size = betweenTime.size() > maxRange ? maxRange : betweenTime.size();
            indices = ((TreeSet<String>) betweenTime).descendingSet().stream().limit(size).toArray(String[]::new);
        } catch (Exception e) {
            // Any failure, such as a missing time list, fewer than two entries, an unparsable time
            // or a missing index setting, gives the single index for today.
            return INDEX_PRE + outFormat.format(Long.valueOf(System.currentTimeMillis()));
        }
        return String.join(",", indices);
    }
}
