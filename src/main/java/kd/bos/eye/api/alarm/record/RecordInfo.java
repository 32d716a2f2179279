/*
 * Mutable bean for one alarm occurrence. It records which application instance and which policy
 * raised the alarm, the metric and message, the current state, and the times and counters that
 * follow it from start to restore. The state is a RecordState enum, and the extension data is a
 * nested class with no fields.
 */
package kd.bos.eye.api.alarm.record;

import java.time.LocalDateTime;

import kd.bos.eye.api.alarm.record.enums.RecordState;

/**
 * 告警记录
 */
public class RecordInfo {

    /**
     * Primitive, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String appName;
    private String ip;
    /**
     * Holds the id of the policy that raised the alarm, matching the long id of the alarm config.
     */
    private long alarmId;
    private String alarmName;
    /**
     * A plain String, so nothing here checks it against the AlarmLevel codes.
     */
    private String level;
    private String metricName;
    private String alarmMsg;
    private RecordState state;
    private LocalDateTime startTime;
    private LocalDateTime lastTime;
    private LocalDateTime restoreTime;
    private int totalNumber;
    private int duration;
    private RecordExtInfo recordExtInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getAlarmMsg() {
        return alarmMsg;
    }

    public void setAlarmMsg(String alarmMsg) {
        this.alarmMsg = alarmMsg;
    }

    public RecordState getState() {
        return state;
    }

    public void setState(RecordState state) {
        this.state = state;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getLastTime() {
        return lastTime;
    }

    public void setLastTime(LocalDateTime lastTime) {
        this.lastTime = lastTime;
    }

    public LocalDateTime getRestoreTime() {
        return restoreTime;
    }

    public void setRestoreTime(LocalDateTime restoreTime) {
        this.restoreTime = restoreTime;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public RecordExtInfo getRecordExtInfo() {
        return recordExtInfo;
    }

    public void setRecordExtInfo(RecordExtInfo recordExtInfo) {
        this.recordExtInfo = recordExtInfo;
    }

    /**
     * 告警记录扩展信息
     */
    public static class RecordExtInfo {
    }
}
