/*
 * Mutable record of one logged transaction action: the transaction's xid and scene name, the
 * action and trigger types, the result, the branch it touched, a trace id, a remark, and start and
 * end times. Every field is a string with a plain getter and setter, so no conversion or
 * validation happens here and unset fields remain null.
 */
package kd.bos.eye.api.dtx.entity.reporter;

public class LogInfo {

    private String xid;

    private String sceneName;

    private String actionType;

    private String triggerType;

    private String result;

    /**
     * The branch fields describe one branch of the transaction and are kept apart from the
     * top-level xid and sceneName above.
     */
    private String branchXid;

    private String branchScene;

    private String branchClazz;

    private String traceId;

    private String remark;

    /**
     * Start and end times are text, so any ordering or duration has to be worked out by whoever
     * reads them.
     */
    private String startTime;

    private String endTime;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchScene() {
        return branchScene;
    }

    public void setBranchScene(String branchScene) {
        this.branchScene = branchScene;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
