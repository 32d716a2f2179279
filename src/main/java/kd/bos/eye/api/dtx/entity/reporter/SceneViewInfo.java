/*
 * Per-scene counters of archived transactions. The scene id, code and name are set once in the
 * constructor and have no setters, while the seven int counters start at zero and are raised by
 * reading each one and writing it back. HistorySceneViewDao keys these objects by scene id and
 * adds each account's figures onto them.
 */
package kd.bos.eye.api.dtx.entity.reporter;

public class SceneViewInfo {

    private String sceneId;

    private String sceneCode;

    private String sceneName;

    /**
     * Each counter is summed on its own. Nothing here keeps total in step with the other six.
     */
    private int total;

    private int success;

    private int rollback;

    private int exception;

    private int autoRepair;

    private int manualRepair;

    private int notRepair;

    public SceneViewInfo(String sceneId, String sceneCode, String sceneName) {
        this.sceneId = sceneId;
        this.sceneCode = sceneCode;
        this.sceneName = sceneName;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public String getSceneName() {
        return sceneName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getRollback() {
        return rollback;
    }

    public void setRollback(int rollback) {
        this.rollback = rollback;
    }

    public int getException() {
        return exception;
    }

    public void setException(int exception) {
        this.exception = exception;
    }

    public int getAutoRepair() {
        return autoRepair;
    }

    public void setAutoRepair(int autoRepair) {
        this.autoRepair = autoRepair;
    }

    public int getManualRepair() {
        return manualRepair;
    }

    public void setManualRepair(int manualRepair) {
        this.manualRepair = manualRepair;
    }

    public int getNotRepair() {
        return notRepair;
    }

    public void setNotRepair(int notRepair) {
        this.notRepair = notRepair;
    }
}
