package kd.bos.eye.api.alarm.config;

/**
 * Called with a configuration key and its new value. Listeners are registered through
 * AlarmConfigUtils.addAlarmConfigListener.
 */
public interface AlarmConfigListener {
	/**
	 * @param key
	 *            配置键
	 * @param value
	 *            配置值
	 */
	public void configChanged(String key, String value);
}
