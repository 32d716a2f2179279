/*
 * Holds the string keys shared by the alarm-configuration code. Some are node names whose values
 * AlarmConfigUtils reads: the init flag, the enable flag, the interval and the alarm list. The
 * rest are field names of one alarm entry in the JSON alarm list, and AlarmListParse uses them
 * both when writing maps and when reading them back. OLD_HA_WATCH_ACTIONLIST is read as a system
 * property when resolving named action references.
 */
package kd.bos.eye.api.alarm.common;

/**
 * Every member is a literal string constant. Renaming a value changes the key that is looked up in
 * stored configuration or written into alarm JSON, so existing stored data would no longer match.
 * AlarmListParse also maps the old spelling slientPeriod onto the silentPeriod value used here.
 */
public class HaWatchConstant {
    /**
     *是否初始化
     */
    public static final String OLD_HA_WATCH_MONITOR = "ha.watch.monitor";
    /**
     * 配置的告警列表
     */
    public static final String OLD_HA_WATCH_ALARMLIST = "ha.watch.alarmlist";
    /**
     * 配置的动作列表
     */
    public static final String OLD_HA_WATCH_ACTIONLIST = "ha.watch.actionlist";

    /**
     * AlarmConfigUtils.isInitialized is true only when this node holds exactly "true".
     * getChangedValue reads it straight from the config table, the same way as the enable and
     * interval keys.
     */
    public static final String MC_CONFIG_INIT_KEY = "ha.mc.config.init";
    /**
     * 是否启用按照配置告警策略告警
     */
    public static final String ENABLE_KEY = "ha.monitor.config.enable";
    /**
     * 告警间隔时间
     */
    public static final String INTERVAL_KEY = "ha.monitor.config.interval";
    /**
     *告警列表
     */
    public static final String ALARM_LIST_KEY = "ha.monitor.config.alarmList";
    /**
     * 默认动作列表
     */
    public static final String ACTION_LIST_KEY = "ha.monitor.config.actionList";



    /**
     * AlarmList配置项
     */
    /**
     * 告警ID
     */
    public static final String ID_FIELD = "id";
    /**
     * 告警名称
     */
    public static final String NAME_FIELD = "name";
    /**
     * 告警鉴定统计：分类
     */
    public static final String CATEGORY_FIELD = "category";
    /**
     * 告警鉴定统计：监控指标名称
     */
    public static final String METRICNAME_FIELD = "metricName";
    /**
     * 告警鉴定统计：时间长度
     */
    public static final String PERIOD_FIELD= "period";
    /**
     *告警鉴定统计：时间段个数(累计告警)
     */
    public static final String EVALUATION_PERIODS_FIELD= "evaluationPeriods";
    /**
     * 告警策略：生效开始时间
     */
    public static final String TIME_FM_FIELD= "timeFm";
    /**
     * 告警策略：生效结束时间
     */
    public static final String TIME_TO_FIELD= "timeTo";
    /**
     * 告警策略：沉默期
     */
    public static final String SILENT_PERIOD_FIELD= "silentPeriod";
    /**
     * 告警鉴定统计：鉴定统计方法Average，Maximum
     */
    public static final String STATISTIC_FIELD= "statistic";
    /**
     *告警鉴定比较运算符:GreaterThanThreshold GreaterThanOrEqualToThreshold LessThanThreshold LessThanOrEqualToThreshold
     */
    public static final String COMPARISON_OPERATOR_FIELD= "comparisonOperator";
    /**
     *告警鉴定阈值
     */
    public static final String THRESHOLD_FIELD= "threshold";
    /**
     * 告警鉴定统计单位：Seconds（秒）、Microseconds（微秒）、Milliseconds（毫秒）、Bytes（字节）、Kilobytes（千字节）、Megabytes（兆字节）、Gigabytes（千兆字节）、Terabytes（太字节数）、Bits（位数）、Kilobits（千比字节数）、Megabits（兆比字节数）、Gigabits（千兆比字节数）、Terabits（兆比字节数）、Percent（百分数）、Count（数/计数）和Bytes/Second（字节数除以秒）、Kilobytes/Second（千字节数除以秒）、Megabytes/Second（兆字节数除以秒）、Gigabytes/Second（千兆字节数除以秒）、Terabytes/Second（兆字节数除以秒）、Bits/Second（比特/秒）、Kilobits/Second（千比特数/秒）、Megabits/Second（兆比特数/秒）、Gigabits/Second（千兆比特数/秒）、Terabits/Second（兆比特数/秒）、Count/Second（计数/秒）、None
     */
    public static final String UNIT_FIELD= "unit";

    /**
     * 告警通知：是否启用
     */
    public static final String ACTION_ENABLED_FIELD= "actionEnabled";
    /**
     * 自定义动作列表
     */
    public static final String ACTIONS_FIELD= "actions";

    /**
     * 动作列表
     */
    public static final String ACTIONREFS_FIELD= "actionRefs";

    /**
     * 告警间隔
     */
    public static final String INTERVAL_FIELD= "interval";

    /**
     * 监控指标列表
     */
    public static final String METRICS_FIELD= "metrics";

    /**
     * 告警鉴定策略：与或
     */
    public static final String ISADDMETRIC_FIELD= "isAndMetric";

    public static final String EXTJSON_FIELD= "extjson";
}
