/*
 * Three alarm severities whose code and desc both repeat the constant's own name.
 */
package kd.bos.eye.api.alarm.config.metric;

/**
 * 告警级别, 告警记录 flevel 中保存的值
 */
public enum AlarmLevel {

	LOW("LOW", "LOW"),
	SERIOUS("SERIOUS", "SERIOUS"),
	DISASTER("DISASTER", "DISASTER");

	private final String code;
	private final String desc;

	AlarmLevel(String code, String desc) {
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
	 * Returns values(), so every call yields a new array that the caller may change without
	 * affecting the enum.
	 */
	public static AlarmLevel[] getAllEnums() {
		return values();
	}
}
