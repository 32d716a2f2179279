/*
 * Holds the parameters of a dashboard metrics search: page size, returned and excluded fields,
 * index prefix, app and host filters, metric names and a start/end window. The shared dateFormat
 * converts between Date and a UTC text form, and getIndices turns the window into one index name
 * per calendar day. Subclasses and callers fill the fields through the setters first, because
 * getIndices reads indexPre, start and end directly.
 */
package kd.bos.eye.api.dashboard.es;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import kd.bos.government.Constant;
import kd.bos.util.StringUtils;

/**
 * @Description es search抽象类
 */
public abstract class AbstractEsCondition {

    /**
     * Shared by dateToString and stringToDate; each of them resets the time zone to GMT+0 before
     * use, so both directions always use UTC.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private int pageSize;
    /**
     * Defaults to an empty array rather than null, so callers can pass it on without a null check;
     * the exclude list below does the same.
     */
    private String[] includeFieldsResult = new String[0];
    private String[] excludeFieldsResult = new String[0];
    private String indexPre;
    private List<String> filterApps;
    private List<String> filterHosts;
    private String metricType;
    private String metricFieldName;
    private String fullFieldName;
    private Date start;
    /**
     * Together with start, this bounds the search window that getIndices expands into per-day
     * index names.
     */
    private Date end;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String[] getIncludeFieldsResult() {
        return includeFieldsResult;
    }

    public void setIncludeFieldsResult(String[] includeFieldsResult) {
        this.includeFieldsResult = includeFieldsResult;
    }

    public String[] getExcludeFieldsResult() {
        return excludeFieldsResult;
    }

    public void setExcludeFieldsResult(String[] excludeFieldsResult) {
        this.excludeFieldsResult = excludeFieldsResult;
    }

    public String getIndexPre() {
        return indexPre;
    }

    public void setIndexPre(String indexPre) {
        this.indexPre = indexPre;
    }

    public List<String> getFilterApps() {
        return filterApps;
    }

    public void setFilterApps(List<String> filterApps) {
        this.filterApps = filterApps;
    }

    public List<String> getFilterHosts() {
        return filterHosts;
    }

    public void setFilterHosts(List<String> filterHosts) {
        this.filterHosts = filterHosts;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public String getMetricFieldName() {
        return metricFieldName;
    }

    public void setMetricFieldName(String metricFieldName) {
        this.metricFieldName = metricFieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * 时间转字符串
     *
     * @param date 时间
     * @return String
     */
    public String dateToString(Date date) {
        // A null date is rejected with an unchecked exception instead of letting format fail
        // further down.
        if (date == null) {
            throw new RuntimeException("Dashboard query metrics: date is null!");
        }
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return this.dateFormat.format(date);
    }

    /**
     * 字符串转时间(默认使用GMT的时区)
     *
     * @param date 字符串时间，格式：'yyyy-MM-dd'T'HH:mm:ss.SSS'Z''
     * @return Date
     * @throws ParseException
     */
    public Date stringToDate(final String date) throws ParseException {
        // Both null and empty input are rejected here, before any parsing is tried.
        if (StringUtils.isEmpty(date)) {
            throw new RuntimeException("Dashboard query metrics: date is empty!");
        }
        try {
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            return this.dateFormat.parse(date);
        } catch (ParseException e) {
            // A parse failure is rethrown unchecked, with the original ParseException kept as its
            // cause.
            throw new RuntimeException("Dashboard query metrics: parser date error,", e);
        }
    }

    /**
     * 根据查询时间段，生成所有索引，数量不超过 Constant.SEARCH_RANGE_MAX
     *
     * @return String[] indices
     */
    public String[] getIndices() {
        // A TreeSet removes duplicate days and keeps the names sorted; with a fixed prefix and
        // yyyy-MM-dd dates, text order matches date order.
        Set<String> betweenTime = new TreeSet<>();
        try {
            SimpleDateFormat indexDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Calendar.getInstance uses the JVM default time zone, so days are counted in local
            // time, not UTC as in dateToString.
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTime(this.start);
            int year = sCalendar.get(Calendar.YEAR);
            int month = sCalendar.get(Calendar.MONTH);
            int day = sCalendar.get(Calendar.DAY_OF_MONTH);
            sCalendar.set(year, month, day, 0, 0, 0);

            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(this.end);
            year = eCalendar.get(Calendar.YEAR);
            month = eCalendar.get(Calendar.MONTH);
            day = eCalendar.get(Calendar.DAY_OF_MONTH);
            eCalendar.set(year, month, day, 0, 0, 0);

            // 获取之间的天数
            while (sCalendar.before(eCalendar)) {
                betweenTime.add(this.indexPre + indexDateFormat.format(sCalendar.getTime()));
                sCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // Added outside the loop so the end day is always included; when start and end fall on
            // the same day, the set keeps it only once.
            betweenTime.add(this.indexPre + indexDateFormat.format(eCalendar.getTime()));

            if (betweenTime.size() > Constant.SEARCH_RANGE_MAX) {
                // Keeps the first SEARCH_RANGE_MAX names in sorted order, which are the earliest
                // days, and drops the later ones.
                betweenTime = ImmutableSet.copyOf(Iterables.limit(betweenTime, Constant.SEARCH_RANGE_MAX));
            }
        } catch (Exception e) {
            // On any failure, such as a null start or end, it returns whatever names were
            // collected so far; this is empty if the failure came before the loop.
            return betweenTime.toArray(new String[0]);
        }

        return betweenTime.toArray(new String[0]);
    }
}
