/*
 * Snapshot of one thread. The id, name, stack frames and Thread reference are fixed at
 * construction. The trace statistics and the list of unfinished spans are attached later through
 * setters and stay null until then. MemSpanInfo is a plain mutable holder for one such span:
 * method, duration and start time are kept as preformatted strings, with extra key/value details.
 */
package kd.bos.eye.api.thread;

import java.util.List;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.trace.tracer.TraceStatistics;

/**
 * 线程及其堆栈、链路统计、未结束的span
 */
public class ThreadInfo {
    private final long threadId;
    private final String threadName;
    /**
     * The array is stored and returned as passed, not copied, so a caller that modifies it changes
     * this snapshot.
     */
    private final StackTraceElement[] stackTraceElements;
    /**
     * Refers to the live Thread object, whose state can move on after the id, name and stack were
     * captured.
     */
    private final Thread thread;
    /**
     * Null until setTraceStatisticList is called.
     */
    private List<TraceStatistics.ThreadTraceStat> traceStatisticList;
    private List<MemSpanInfo> memSpanInfo;

    public ThreadInfo(long threadId, String threadName, StackTraceElement[] stackTraceElements, Thread thread) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.stackTraceElements = stackTraceElements;
        this.thread = thread;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public StackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }

    public Thread getThread() {
        return thread;
    }

    public List<TraceStatistics.ThreadTraceStat> getTraceStatisticList() {
        return traceStatisticList;
    }

    public void setTraceStatisticList(List<TraceStatistics.ThreadTraceStat> traceStatisticList) {
        this.traceStatisticList = traceStatisticList;
    }

    public List<MemSpanInfo> getMemSpanInfo() {
        return memSpanInfo;
    }

    public void setMemSpanInfo(List<MemSpanInfo> memSpanInfo) {
        this.memSpanInfo = memSpanInfo;
    }

    /**
     * 线程中未结束的span
     */
    public static class MemSpanInfo {
        private String executeMethod;
        /**
         * Duration and start time are plain text, so their format and units are fixed by whoever
         * fills them; no arithmetic is done on them here.
         */
        private String methodDuration;
        private String methodStartTime;
        private List<KeyValueEntity> details;

        public String getExecuteMethod() {
            return executeMethod;
        }

        public void setExecuteMethod(String executeMethod) {
            this.executeMethod = executeMethod;
        }

        public String getMethodDuration() {
            return methodDuration;
        }

        public void setMethodDuration(String methodDuration) {
            this.methodDuration = methodDuration;
        }

        public String getMethodStartTime() {
            return methodStartTime;
        }

        public void setMethodStartTime(String methodStartTime) {
            this.methodStartTime = methodStartTime;
        }

        public List<KeyValueEntity> getDetails() {
            return details;
        }

        public void setDetails(List<KeyValueEntity> details) {
            this.details = details;
        }
    }
}
