/*
 * Immutable triple of xid, status and scene name. HistoryNotRepairDao fills it with xid and status
 * already turned from numbers into text.
 */
package kd.bos.eye.api.dtx.entity.reporter;

public class NoSuccessInfo {

    private final String xid;

    private final String status;

    private final String sceneName;

    public NoSuccessInfo(String xid, String status, String sceneName) {
        this.xid = xid;
        this.status = status;
        this.sceneName = sceneName;
    }

    public String getXid() {
        return xid;
    }

    public String getStatus() {
        return status;
    }

    public String getSceneName() {
        return sceneName;
    }
}
