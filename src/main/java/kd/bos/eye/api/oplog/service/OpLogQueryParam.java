/*
 * Filter for the operation log query, filled from the JSON body posted to OpLogHandler and passed
 * to OpLogDbHelper. Its fields mirror those of OpLogResponse, with a time range in place of a
 * single operation time and no id.
 */
package kd.bos.eye.api.oplog.service;

/**
 * 操作日志查询参数，opTimeRange 为 [开始, 结束]，格式 yyyy-MM-dd HH:mm:ss
 */
public class OpLogQueryParam {

    private String userName;
    private String clientIp;
    private String opType;
    private String opObject;
    private String description;
    /**
     * Expected to hold two strings with the start first; this class checks neither the length nor
     * the format.
     */
    private String[] opTimeRange;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String[] getOpTimeRange() {
        return opTimeRange;
    }

    public void setOpTimeRange(String[] opTimeRange) {
        this.opTimeRange = opTimeRange;
    }
}
