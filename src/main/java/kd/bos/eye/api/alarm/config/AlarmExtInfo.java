/*
 * Per-alarm schedule settings. It holds the silence period, which defaults to 300 (five minutes),
 * and an active window written as text from timeFm to timeTo, which defaults to the whole day.
 */
package kd.bos.eye.api.alarm.config;

public class AlarmExtInfo {
	/**
	 * 沉默期 默认5分钟
	 */
	private int silentPeriod = 300;

	/**
	 * 生效开始时间 默认 00：00
	 */
	private String timeFm = "00:00";

	/**
	 * 生效结束时间 默认 24：00
	 */
	private String timeTo  = "24:00";

	public int getSilentPeriod() {
		return silentPeriod;
	}

	public void setSilentPeriod(int silentPeriod) {
		this.silentPeriod = silentPeriod;
	}

	public String getTimeFm() {
		return timeFm;
	}

	public void setTimeFm(String timeFm) {
		this.timeFm = timeFm;
	}

	public String getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(String timeTo) {
		this.timeTo = timeTo;
	}
}
