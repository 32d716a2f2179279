/*
 * Operators for judging a metric against its threshold. Code repeats the constant name and desc
 * holds the matching symbol, e.g. LessThanOrEqualToThreshold shows as "<=".
 */
package kd.bos.eye.api.alarm.config.metric;

/**
 * 告警鉴定比较运算符
 */
public enum CompareOperater {

	GreaterThanThreshold("GreaterThanThreshold", ">"),
	GreaterThanOrEqualToThreshold("GreaterThanOrEqualToThreshold", ">="),
	LessThanThreshold("LessThanThreshold", "<"),
	LessThanOrEqualToThreshold("LessThanOrEqualToThreshold", "<=");

	private final String code;
	private final String desc;

	CompareOperater(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Returns values(), so each call hands out a fresh array.
	 */
	public static CompareOperater[] getAllEnums() {
		return values();
	}
}
