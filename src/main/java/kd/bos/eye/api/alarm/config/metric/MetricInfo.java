/*
 * Mutable bean for one metric condition of an alarm policy. AlarmConfigDbHelper serializes a list
 * of these to JSON in the metrics column and rebuilds them with JSONUtils.cast when it reads a
 * row.
 */
package kd.bos.eye.api.alarm.config.metric;

/**
 * 告警策略的一个监控指标及其鉴定条件
 */
public class MetricInfo {

	private String category;
	private String metricName;
	private int period;
	private int evaluationPeriods;
	/**
	 * Holds an enum value, so stored JSON must name one of the MetricStatistic constants.
	 */
	private MetricStatistic statistic;
	private CompareOperater comparisonOperator;
	/**
	 * Held as an int, so a threshold can only be a whole number.
	 */
	private int threshold;
	private String unit;
	/**
	 * Kept as a plain String rather than AlarmLevel, so setting it performs no check against the
	 * enum codes.
	 */
	private String level;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getEvaluationPeriods() {
		return evaluationPeriods;
	}

	public void setEvaluationPeriods(int evaluationPeriods) {
		this.evaluationPeriods = evaluationPeriods;
	}

	public MetricStatistic getStatistic() {
		return statistic;
	}

	public void setStatistic(MetricStatistic statistic) {
		this.statistic = statistic;
	}

	public CompareOperater getComparisonOperator() {
		return comparisonOperator;
	}

	public void setComparisonOperator(CompareOperater comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
