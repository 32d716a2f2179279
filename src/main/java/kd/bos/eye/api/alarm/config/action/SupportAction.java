/*
 * Fixed set of three action kinds. Each pairs a type code equal to its constant name with a
 * display label.
 */
package kd.bos.eye.api.alarm.config.action;

/**
 * 支持的告警动作
 */
public enum SupportAction {

	SMS("SMS", "短信"),
	EMAIL("EMAIL", "邮件"),
	LOGGER("LOGGER", "日志");

	private final String type;
	private final String name;

	SupportAction(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
