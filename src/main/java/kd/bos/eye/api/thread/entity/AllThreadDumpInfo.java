/*
 * Mutable container for one node's dump result: the per-thread entries, a map from thread state
 * name to that state's statistic, and a list of deadlock descriptions. All three stay null until
 * their setter is called, so readers must handle the unset case.
 */
package kd.bos.eye.api.thread.entity;

import java.util.List;
import java.util.Map;

/**
 * 一个节点的线程堆栈：线程列表、按状态的统计、死锁列表
 */
public class AllThreadDumpInfo {
    private List<ThreadDumpInfo> threadDumpInfoList;
    /**
     * key: WAITING, TIMED_WAITING, RUNNABLE, BLOCKED
     */
    private Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap;
    /**
     * Plain strings, one per entry; this class enforces no format on them.
     */
    private List<String> deadLockList;

    public List<ThreadDumpInfo> getThreadDumpInfoList() {
        return threadDumpInfoList;
    }

    public void setThreadDumpInfoList(List<ThreadDumpInfo> threadDumpInfoList) {
        this.threadDumpInfoList = threadDumpInfoList;
    }

    public Map<String, ThreadDumpInfo.ThreadDumpStatistic> getThreadDumpStatisticMap() {
        return threadDumpStatisticMap;
    }

    public void setThreadDumpStatisticMap(Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap) {
        this.threadDumpStatisticMap = threadDumpStatisticMap;
    }

    public List<String> getDeadLockList() {
        return deadLockList;
    }

    public void setDeadLockList(List<String> deadLockList) {
        this.deadLockList = deadLockList;
    }
}
