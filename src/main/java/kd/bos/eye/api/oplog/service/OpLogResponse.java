/*
 * One row of the operation log query result: id, user, time, client address, operation type,
 * object and description, all strings that start null. OpLogHandler returns a list of these inside
 * its ApiResponse.
 */
package kd.bos.eye.api.oplog.service;

/**
 * 操作日志查询结果行
 */
public class OpLogResponse {

    private String id;
    private String userName;
    /**
     * The time is carried as text, so whatever format the query layer produces reaches the client
     * unchanged.
     */
    private String opTime;
    private String clientIp;
    private String opType;
    private String opObject;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOpTime() {
        return opTime;
    }

    public void setOpTime(String opTime) {
        this.opTime = opTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpObject() {
        return opObject;
    }

    public void setOpObject(String opObject) {
        this.opObject = opObject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
