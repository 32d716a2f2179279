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

    public String getSceneName() {
        return sceneName;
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

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getLimitType() {
        return limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public int getRange() {
        return range;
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

    public Long getLockTimeout() {
        return lockTimeout;
    }

    public void setLockTimeout(Long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public boolean isTimeoutKillSQL() {
        return timeoutKillSQL;
    }

    public void setTimeoutKillSQL(boolean timeoutKillSQL) {
        this.timeoutKillSQL = timeoutKillSQL;
    }

    public boolean isSingleUserLimit1() {
        return singleUserLimit1;
    }

    public void setSingleUserLimit1(boolean singleUserLimit1) {
        this.singleUserLimit1 = singleUserLimit1;
    }

    public Long getSlowThreshold() {
        return slowThreshold;
    }

    public void setSlowThreshold(Long slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public Long getDuplicateWindowTime() {
        return duplicateWindowTime;
    }

    public void setDuplicateWindowTime(Long duplicateWindowTime) {
        this.duplicateWindowTime = duplicateWindowTime;
    }

    public boolean isLimitEnable() {
        return limitEnable;
    }

    public void setLimitEnable(boolean limitEnable) {
        this.limitEnable = limitEnable;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public java.util.Date getUpdated() {
        return updated;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }
}
