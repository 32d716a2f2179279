/*
 * Holds one operation log record as it moves from the logger through the queue into the insert
 * parameters. The full constructor and every setter replace null text with the literal "null" for
 * user, IP and type, with "" for object and description, and a null time with the current time.
 */
package kd.bos.eye.api.oplog;

import java.time.LocalDateTime;

/**
 * 操作日志实体类
 *
 */
public class OpLogEntity {

    /**
     * 操作日志Id
     */
    private long id;
    /**
     * 操作日志用户名
     */
    private String userName;
    /**
     * 操作日志操作时间
     */
    private LocalDateTime opTime;
    /**
     * 操作日志客户端主机ip
     */
    private String clientIp;
    /**
     * 操作日志操作类型
     */
    private String opType;
    /**
     * 操作日志操作对象
     */
    private String opObject;
    /**
     * 操作日志描述
     */
    private String description;

    /**
     * Leaves every field null and id 0 until the setters run; OpLoggerImpl fills entities this
     * way.
     */
    public OpLogEntity() {

    }

    public OpLogEntity(long id, String userName, LocalDateTime opTime, String clientIp, String opType, String opObject, String description) {
        this.id = id;
        this.userName = userName == null ? "null" : userName;
        // Falling back to now means times set through the constructor or setter are never null
        // when the insert calls Timestamp.valueOf.
        this.opTime = opTime == null ? LocalDateTime.now() : opTime;
        this.clientIp = clientIp == null ? "null" : clientIp;
        this.opType = opType == null ? "null" : opType;
        this.opObject = opObject == null ? "" : opObject;
        this.description = description == null ? "" : description;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName == null ? "null" : userName;
    }

    public LocalDateTime getOpTime() {
        return opTime;
    }

    public void setOpTime(LocalDateTime opTime) {
        this.opTime = opTime == null ? LocalDateTime.now() : opTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp == null ? "null" : clientIp;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType == null ? "null" : opType;
    }

    public String getOpObject() {
        return opObject;
    }

    public void setOpObject(String opObject) {
        this.opObject = opObject == null ? "" : opObject;
    }

    public String getDescription() {
        // Shortens the stored description in place: a 600-character value becomes its first 500
        // characters plus "...", 503 in all, and later calls return that same text.
        if (this.description == null || "".equals(this.description)) {
            return "";
        }
        if (this.description.length() > 500) {
            this.description = this.description.substring(0, 500) + "...";
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

}
