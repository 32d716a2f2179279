/*
 * Mutable request bean naming the thread to terminate on a given node by ip, monitor port, thread
 * id and name. It also carries the request's trace id, how long the request has run, the method
 * and the kind of call. terminateTraceId is a separate field from traceId. recordOplog starts as
 * true, so a request that never sets it keeps the value true.
 */
package kd.bos.eye.api.thread.timeout;

/**
 * 终止线程请求参数（页面提交 / 节点间转发）
 */
public class ThreadTimeoutInfo {
    private String ip;
    private String monitorPort;
    /**
     * Primitive long; a request that omits it carries 0.
     */
    private long threadId;
    private String threadName;
    private String traceId;
    /**
     * Duration is text, not a number, so no arithmetic is done on it here.
     */
    private String duration;
    private String method;
    /**
     * http / rpc / sql
     */
    private String type;
    private String terminateTraceId;
    /**
     * The only field with a non-default initial value. A JSON payload that leaves it out keeps
     * true, not false.
     */
    private boolean recordOplog = true;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMonitorPort() {
        return monitorPort;
    }

    public void setMonitorPort(String monitorPort) {
        this.monitorPort = monitorPort;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTerminateTraceId() {
        return terminateTraceId;
    }

    public void setTerminateTraceId(String terminateTraceId) {
        this.terminateTraceId = terminateTraceId;
    }

    public boolean isRecordOplog() {
        return recordOplog;
    }

    public void setRecordOplog(boolean recordOplog) {
        this.recordOplog = recordOplog;
    }
}
