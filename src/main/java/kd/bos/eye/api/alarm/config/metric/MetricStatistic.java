/*
 * Aggregation applied to a metric's samples when checking it: either their average or their
 * maximum.
 */
package kd.bos.eye.api.alarm.config.metric;

/**
 * 告警鉴定统计方法
 */
public enum MetricStatistic {
	Average, Maximum
}
