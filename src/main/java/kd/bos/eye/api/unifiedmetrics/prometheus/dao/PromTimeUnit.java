/*
 * Defines time units with the PromQL suffix and the millisecond length of each. PromqlHelper uses
 * them to turn durations into range strings such as "5m".
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.dao;

/**
 * @description : 时间单位
 */
public enum PromTimeUnit {
    /**
     * 毫秒
     */
    MILLIS("MILLIS","ms",1L),
    /**
     * 秒
     */
    SECONDS("SECOND","s",1000L),
    /**
     * 分钟
     */
    MINUTES("MINUTE","m",60*1000L),
    /**
     * 小时
     */
    HOURS("HOUR","h",60*60*1000L),
    /**
     * 天
     */
    DAYS("DAY","d",24*60*60*1000L),
    /**
     * 周
     */
    WEEKS("WEEK","w",7*24*60*60*1000L),
    /**
     * 年
     */
    YEARS("YEAR", "y",365*24*60*60*1000L);
    ;
    /**
     * Lookup key for find. It is singular for most units ("SECOND", "MINUTE"), so it differs from
     * the constant names.
     */
    public String name;
    public String unit;
    /**
     * Milliseconds in one unit. YEARS counts 365 days.
     */
    public long millisTo;

    PromTimeUnit(String name, String unit, long millisTo) {
        this.name = name;
        this.unit = unit;
        this.millisTo = millisTo;
    }

    /**
     * Case-insensitive match on the name field, not on the constant name. "minute" returns
     * MINUTES, while "MINUTES" or an unknown string returns null.
     */
    public static PromTimeUnit find(String name){
        for (PromTimeUnit timeUnit: values()){
            if (timeUnit.name.equalsIgnoreCase(name)){
                return timeUnit;
            }
        }
        return null;
    }
}
