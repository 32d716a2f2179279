// Stand-in for the platform's kd.bos.limiter.scene.ConcurrentScene: one concurrency-limit scene.
package kd.bos.limiter.scene;

public class ConcurrentScene {

    private Long fid;
    private String sceneName;
    private String sceneCode;
    private int sceneType;
    private int limitType;
    private int range;
    private boolean tenantIsolation;
    private Long concurrency;
    private Long lockTimeout;
    private boolean timeoutKillSQL;
    private boolean singleUserLimit1;
    private Long slowThreshold;
    private Long duplicateWindowTime;
    private boolean limitEnable;
    private java.util.Date created;
    private java.util.Date updated;

    public Long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public boolean isTenantIsolation() {
        return tenantIsolation;
    }

    public void setTenantIsolation(boolean tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
    }

    public Long getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(Long concurrency) {
        this.concurrency = concurrency;
    }

    public void setLockTimeout(Long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public void setTimeoutKillSQL(boolean timeoutKillSQL) {
        this.timeoutKillSQL = timeoutKillSQL;
    }

    public void setSingleUserLimit1(boolean singleUserLimit1) {
        this.singleUserLimit1 = singleUserLimit1;
    }

    public void setSlowThreshold(Long slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public void setDuplicateWindowTime(Long duplicateWindowTime) {
        this.duplicateWindowTime = duplicateWindowTime;
    }

    public void setLimitEnable(boolean limitEnable) {
        this.limitEnable = limitEnable;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }
}
