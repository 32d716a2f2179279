/*
 * Mutable bean for one alarm action. AlarmConfigDbHelper writes a policy's list of these as JSON
 * into the actions column and casts that text back into ActionInfo objects when it reads a row.
 */
package kd.bos.eye.api.alarm.config.action;

/**
 * 告警动作: 类型、名称及配置(json文本, 如 {"phone":"a;b"} 或 {"mail":"a,b"})
 */
public class ActionInfo {

	private String actionType;
	private String name;
	private String config;

	public ActionInfo() {
	}

	/**
	 * This constructor leaves config null, so callers must set it separately through setConfig.
	 */
	public ActionInfo(String actionType, String name) {
		this.actionType = actionType;
		this.name = name;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
