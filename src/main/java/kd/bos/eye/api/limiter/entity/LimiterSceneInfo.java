/*
 * Carries one scene as plain strings and Longs between JSON, the database service and the config
 * listener. Flags travel as "0"/"1" strings, numeric codes as digit strings, and the id as the
 * decimal form of a long. Only the listener turns these into typed values.
 */
package kd.bos.eye.api.limiter.entity;

public class LimiterSceneInfo {

    /**
     * Decimal text of a long; the listener parses it with Long.parseLong, and addLimiterList
     * overwrites it with a freshly generated id.
     */
    private String id;
    private String sceneName;
    private String sceneCode;
    /**
     * sceneType, limitType and range must hold integer text, because the listener parses each with
     * Integer.parseInt. In the update path, limitType "0" together with range "2" also pushes the
     * lock timeout into the node limiter cache.
     */
    private String sceneType;
    private String limitType;
    private String range;
    /**
     * Flag string where only "1" means true to the listener; a null value makes its equals call
     * throw, and that scene change is then skipped.
     */
    private String tenantIsolation;
    /**
     * Long rather than long, so a value missing from the JSON stays null instead of becoming 0.
     */
    private Long concurrency;
    private Long lockTimeout;
    /**
     * Flag string where only "1" counts as true.
     */
    private String timeoutKillSql;
    /**
     * Unlike the other flags, the listener maps this one to true only when it is "0".
     */
    private String singleUserLimit1;
    private Long slowTime;
    private Long duplicateWindowTime;
    /**
     * Flag string where only "1" enables the scene.
     */
    private String limitEnable;
    /**
     * Text in the pattern yyyy-MM-dd HH:mm:ss, set on insert and then left out of updates. The
     * listener parses it without a null check.
     */
    private String created;
    /**
     * Same pattern as created; it stays null until the first update, and the listener passes a
     * null through unchanged.
     */
    private String updated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public String getLimitType() {
        return limitType;
    }

    public void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getTenantIsolation() {
        return tenantIsolation;
    }

    public void setTenantIsolation(String tenantIsolation) {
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

    public String getTimeoutKillSql() {
        return timeoutKillSql;
    }

    public void setTimeoutKillSql(String timeoutKillSql) {
        this.timeoutKillSql = timeoutKillSql;
    }

    public String getSingleUserLimit1() {
        return singleUserLimit1;
    }

    public void setSingleUserLimit1(String singleUserLimit1) {
        this.singleUserLimit1 = singleUserLimit1;
    }

    public Long getSlowTime() {
        return slowTime;
    }

    public void setSlowTime(Long slowTime) {
        this.slowTime = slowTime;
    }

    public Long getDuplicateWindowTime() {
        return duplicateWindowTime;
    }

    public void setDuplicateWindowTime(Long duplicateWindowTime) {
        this.duplicateWindowTime = duplicateWindowTime;
    }

    public String getLimitEnable() {
        return limitEnable;
    }

    public void setLimitEnable(String limitEnable) {
        this.limitEnable = limitEnable;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
