/*
 * Mutable description of one flame graph task: which event is sampled on which application and
 * instance, who created it and with what remark, its status, sample length, times, error message
 * and file source. All scalar fields are strings, so numbers such as the sample seconds and the
 * timestamps are neither parsed nor checked here.
 */
package kd.bos.eye.api.flamegraphs.vo;

import java.util.List;

/**
 * 火焰图任务
 */
public class FlameGraphVO {
    private String id;
    private String event;
    private String appName;
    private String instanceId;
    private String flameGraphId;
    private String remark;
    private String creatorUser;
    private String taskStatus;
    /**
     * Kept as text, so a value such as "30" is passed on unchanged and a non-numeric value is not
     * rejected here.
     */
    private String sampleTimeSeconds;
    private String createTime;
    private String updateTime;
    private String errorMsg;
    private String fileSource;
    /**
     * Holds several statuses beside the single taskStatus. The list is stored and returned as
     * given, without copying, and stays null until set.
     */
    private List<String> taskStatusList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getFlameGraphId() {
        return flameGraphId;
    }

    public void setFlameGraphId(String flameGraphId) {
        this.flameGraphId = flameGraphId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreatorUser() {
        return creatorUser;
    }

    public void setCreatorUser(String creatorUser) {
        this.creatorUser = creatorUser;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getSampleTimeSeconds() {
        return sampleTimeSeconds;
    }

    public void setSampleTimeSeconds(String sampleTimeSeconds) {
        this.sampleTimeSeconds = sampleTimeSeconds;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFileSource() {
        return fileSource;
    }

    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public List<String> getTaskStatusList() {
        return taskStatusList;
    }

    public void setTaskStatusList(List<String> taskStatusList) {
        this.taskStatusList = taskStatusList;
    }
}
