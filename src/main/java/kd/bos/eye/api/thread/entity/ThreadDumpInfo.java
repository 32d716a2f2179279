/*
 * Mutable bean describing one thread on one node for the thread-dump view. It records where the
 * thread runs (app, ip, monitor port) and which thread it is. It also records the request being
 * served (trace id, client URL, user, tenant, form, action, remote address), timing as
 * preformatted start-time and duration strings, stack lines, trace statistics and unfinished
 * spans. ThreadDumpStatistic is the nested per-state tally: a total plus counts keyed by a
 * sub-category string. Nothing here computes values; every field is filled through setters.
 */
package kd.bos.eye.api.thread.entity;

import java.util.List;
import java.util.Map;

import kd.bos.eye.api.thread.ThreadInfo;
import kd.bos.trace.tracer.TraceStatistics;

/**
 * 节点上一个线程的堆栈信息（节点间以JSON传递）
 */
public class ThreadDumpInfo {
    private String appName;
    private String ip;
    private String monitorPort;
    private String traceId;
    /**
     * Primitive long, so an entry whose id was never set reads as 0 rather than null.
     */
    private long threadId;
    private String threadName;
    /**
     * Kept separate from threadName so the displayed form can differ from the raw name; nothing in
     * this class links the two.
     */
    private String showThreadName;
    private String startTime;
    private String duration;
    /**
     * Stack frames are already rendered as strings, so this bean carries no StackTraceElement
     * objects.
     */
    private List<String> stackTraceInfoList;
    private List<TraceStatistics.ThreadTraceStat> threadTraceStatList;
    /**
     * Reuses ThreadInfo.MemSpanInfo, so any change to that nested class changes this payload as
     * well.
     */
    private List<ThreadInfo.MemSpanInfo> memSpanInfoList;
    private String clientUrl;
    private String userName;
    private String tenantId;
    private String formId;
    private String action;
    /**
     * Primitive long that defaults to 0 when never set; its unit is decided by the code that fills
     * it.
     */
    private long afterTimeShow;
    private String remoteIPAndPort;
    /**
     * Primitive boolean, so it reads false when never set.
     */
    private boolean supportTerminationSql;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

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

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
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

    public String getShowThreadName() {
        return showThreadName;
    }

    public void setShowThreadName(String showThreadName) {
        this.showThreadName = showThreadName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public List<String> getStackTraceInfoList() {
        return stackTraceInfoList;
    }

    public void setStackTraceInfoList(List<String> stackTraceInfoList) {
        this.stackTraceInfoList = stackTraceInfoList;
    }

    public List<TraceStatistics.ThreadTraceStat> getThreadTraceStatList() {
        return threadTraceStatList;
    }

    public void setThreadTraceStatList(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        this.threadTraceStatList = threadTraceStatList;
    }

    public List<ThreadInfo.MemSpanInfo> getMemSpanInfoList() {
        return memSpanInfoList;
    }

    public void setMemSpanInfoList(List<ThreadInfo.MemSpanInfo> memSpanInfoList) {
        this.memSpanInfoList = memSpanInfoList;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getAfterTimeShow() {
        return afterTimeShow;
    }

    public void setAfterTimeShow(long afterTimeShow) {
        this.afterTimeShow = afterTimeShow;
    }

    public String getRemoteIPAndPort() {
        return remoteIPAndPort;
    }

    public void setRemoteIPAndPort(String remoteIPAndPort) {
        this.remoteIPAndPort = remoteIPAndPort;
    }

    public boolean isSupportTerminationSql() {
        return supportTerminationSql;
    }

    public void setSupportTerminationSql(boolean supportTerminationSql) {
        this.supportTerminationSql = supportTerminationSql;
    }

    /**
     * 某状态下的线程数及按线程类型的分布
     */
    public static class ThreadDumpStatistic {
        /**
         * Primitive int that starts at 0. Nothing here checks that it equals the sum of the values
         * in subStatisticMap.
         */
        private int total;
        /**
         * Null until set, so a consumer that iterates it must handle the unset case.
         */
        private Map<String, Integer> subStatisticMap;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public Map<String, Integer> getSubStatisticMap() {
            return subStatisticMap;
        }

        public void setSubStatisticMap(Map<String, Integer> subStatisticMap) {
            this.subStatisticMap = subStatisticMap;
        }
    }
}
