/*
 * Mutable record of one alarm policy. It holds the id, name, description and whether actions fire.
 * It also holds how several metric conditions combine, the metric conditions and actions
 * themselves, schedule settings, and who last updated it and when. The two lists start empty and
 * only grow through the add methods; no setter replaces them. AlarmListParse fills one instance
 * per JSON entry with a single metric and writes instances back out as one map per metric.
 */
package kd.bos.eye.api.alarm.config;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;

public class AlarmInfo {

    /**
     * 告警记录主键id
     */
	private long id;
	/**
	 * 告警记录名称
	 */
	private String name;
	/**
	 * 告警策略的描述信息
	 */
	private String des = "";
	/**
	 * 是否启动动作
	 */
	private boolean actionEnabled;
	/**
	 * 多个判断条件之间的关联关系(与，或)
	 */
	private boolean isAndMetric = false;
	/**
	 * 监控指标列表
	 */
	private List<MetricInfo> metricInfoList = new ArrayList<>(1);

	/**
	 * 动作列表
	 */
	private List<ActionInfo> actionInfoList = new ArrayList<>(1);
	/**
	 * 告警策略：各个扩展信息，比如生效周期/沉默周期
	 * 因为之前的配置文件是没有这个的，所以给一个空的默认值
	 */
	private AlarmExtInfo alarmExtInfo = new AlarmExtInfo();
	/**
	 * 最后一次更新时间
	 */
	private LocalDateTime updateTime;

	/**
	 * 最后一次更新的用户名称
	 */
	private String updateUser;

	public AlarmExtInfo getAlarmExtInfo() {
		return alarmExtInfo;
	}
	public void addMetricInfo(MetricInfo metricInfo) {
		this.metricInfoList.add(metricInfo);
	}
	/**
	 * Replaces the whole object. parseAlarmInfosToJson reads its fields without a null check, so
	 * passing null here makes serialization throw.
	 */
	public void setAlarmExtInfo(AlarmExtInfo alarmExtInfo) {
		this.alarmExtInfo = alarmExtInfo;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isActionEnabled() {
		return actionEnabled;
	}
	public void setActionEnabled(boolean actionEnabled) {
		this.actionEnabled = actionEnabled;
	}
	public boolean isAndMetric() {
		return isAndMetric;
	}
	public void setAndMetric(boolean andMetric) {
		this.isAndMetric = andMetric;
	}

	/**
	 * Returns the live internal list, so caller changes alter this alarm directly.
	 */
	public List<MetricInfo> getMetricInfoList() {
		return metricInfoList;
	}

	public void addMetricInfoList(List<MetricInfo> metricInfoList) {
		this.metricInfoList.addAll(metricInfoList);
	}

	public List<ActionInfo> getActionInfoList() {
		return actionInfoList;
	}
	public void addActionInfoList(List<ActionInfo> actionInfoList) {
		this.actionInfoList.addAll(actionInfoList);
	}

	/**
	 * Appends without checking for duplicates; AlarmConfigUtils.getChangedValue calls it to add
	 * its two default actions on every rebuild.
	 */
	public void addActionInfo(ActionInfo actionInfo) {
        this.actionInfoList.add(actionInfo);
    }

	public LocalDateTime getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(LocalDateTime updateTime) {
		this.updateTime = updateTime;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}


}
