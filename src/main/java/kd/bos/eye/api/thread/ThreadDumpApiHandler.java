/*
 * Serves an HTTP request that returns a JSON snapshot of the JVM's threads. The snapshot holds
 * per-state counts, stack frames for each shown thread, request context, in-flight trace spans and
 * any deadlocked threads. handle0 reads the query parameters and gets every stack through
 * getSortedThreadsInfo, which attaches span and trace statistics and orders threads by the
 * timestamp in their names. It counts every thread into state buckets with handleThreadStat, then
 * filters with isOutPrintThread and builds a ThreadDumpInfo for each thread it keeps. Thread names
 * may carry "/time:" and "/traceId:" segments, which are parsed into a start time, a duration and
 * a trace link.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程堆栈查询
 */
public class ThreadDumpApiHandler extends AbstractHttpHandler {

    private static final Logger log = LoggerFactory.getLogger(ThreadDumpApiHandler.class);
    /**
     * Marker in a thread name that is followed by exactly 13 characters parsed as a millisecond
     * timestamp, both in sort and in handle0.
     */
    private static final String TIME_STR = "/time:";
    /**
     * Name patterns hidden from the output, matched as case-insensitive substrings. The set is
     * static and mutable, so names added in handle0 stay for every later request, and repeats are
     * absorbed by the set.
     */
    private static Set<String> excludeThreadNameSet = new HashSet<>(6);
    /**
     * Marker in a thread name followed by a trace id that runs to the next "/" or to the end of
     * the name.
     */
    private static final String TRACE_ID_STR = "/traceId:";
    /**
     * Name substrings that group threads for the per-state statistics; a thread that matches none
     * of them is counted under "others".
     */
    private static final String DEFAULT_MONITOR_THREAD = "RpcRequest,MQ-rabbit-pool,http-request";
    /**
     * JMX thread bean, used here only to look for deadlocked threads.
     */
    private static ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

    /**
     * Filled once at class load from the monitor_threads system property. Entries are split on
     * commas without trimming, so "a, b" yields a group named " b" with a leading space.
     */
    private static List<String> monitorThreads = new ArrayList<String>(16);
    /**
     * Comma-separated thread names to hide, overridable through the monitor.hidden.threads system
     * property and split in the static block below.
     */
    private static final String HIDDEN_THREADS = System.getProperty("monitor.hidden.threads",
            "HistoricalDataClearService,ShardingMovingService,MsgJetSubscirbe,PKTempTableDBRegistryHeartbeatService,PKTempTableDBRegistryClearService");

    static {
        String monitorThreadStr = System.getProperty("monitor_threads", DEFAULT_MONITOR_THREAD);
        String[] threadsArr = monitorThreadStr.split(",");
        monitorThreads.addAll(Arrays.asList(threadsArr));

        String[] split = HIDDEN_THREADS.split(",");

        // "eye-http" is always in the exclusion set, alongside the configured hidden names.
        excludeThreadNameSet.add("eye-http");
        for (String threadName : split) {
            excludeThreadNameSet.add(threadName);
        }

    }

    /**
     * Builds one ThreadInfo per thread from Thread.getAllStackTraces, attaches its trace
     * statistics and in-flight spans, and returns the list ordered by sort.
     */
    private List<ThreadInfo> getSortedThreadsInfo() {
        // 获取所有线程堆栈
        Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
        ArrayList<ThreadInfo> threads = new ArrayList<>(32);

        // 计算线程执行时间
        Calendar cal = Calendar.getInstance();
        // The calendar and formatter are created on each call and reused for every span, with the
        // calendar time set before each format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        threadMap.forEach((key, stes) -> {
            final ThreadInfo threadInfoObj = new ThreadInfo(key.getId(), key.getName(), stes, key);

            // 获取线程的链路统计信息
            List<TraceStatistics.ThreadTraceStat> threadTraceStatList = TraceStatistics.getThreadTraceStatisticInfo(key);
            threadInfoObj.setTraceStatisticList(threadTraceStatList);
            threads.add(threadInfoObj);

            // 获取线程链路span
            Map<MemSpan, Long> spanMap = TracerImpl.getInstrumentMap(key);
            // The span list is attached before the null check, so every ThreadInfo carries a
            // non-null span list, possibly empty, which handle0 copies into its output.
            List<ThreadInfo.MemSpanInfo> memSpanInfos = new ArrayList<>(4);
            threadInfoObj.setMemSpanInfo(memSpanInfos);
            if (spanMap == null) {
                return;
            }
            // Each span maps to its start time in milliseconds, and its duration is now minus
            // start; a span that started 1500 ms ago gets "1500".
            spanMap.forEach((spanKey, spanVal) -> {
                cal.setTimeInMillis(spanVal);
                ThreadInfo.MemSpanInfo memSpanInfo = new ThreadInfo.MemSpanInfo();
                memSpanInfo.setExecuteMethod(spanKey.getType() + "." + spanKey.getName());
                memSpanInfo.setMethodDuration(String.valueOf(System.currentTimeMillis() - spanVal));
                memSpanInfo.setMethodStartTime(formatter.format(cal.getTime()));

                List<KeyValueEntity> detailList = new ArrayList<>(4);
                memSpanInfo.setDetails(detailList);
                // Span tags become key/value details, except the "service" tag, which is left out.
                Map<String, String> tagMap = spanKey.tags();
                if (tagMap != null) {
                    tagMap.forEach((tKey, tValue) -> {
                        if (!"service".equals(tKey))
                            detailList.add(new KeyValueEntity(tKey, tValue));
                    });
                }
                memSpanInfos.add(memSpanInfo);
            });
        });
        return sort(threads);
    }

    /**
     * Response body placed under "data" and serialized by JSONUtils. deadLockList starts empty and
     * is replaced once the thread loop has finished.
     */
    private static class ThreadDumpAllInfo {
        /**
         * Holds only the threads that pass isOutPrintThread, while the stat map counts every
         * thread.
         */
        private List<ThreadDumpInfo> threadDumpInfoList;
        /**
         * key: WAITING, TIMED_WAITING, RUNNABLE, BLOCKED
         */
        private Map<String, ThreadDumpInfo.ThreadDumpStat> threadDumpStatMap;
        private List<String> deadLockList = new ArrayList<>();

        public Map<String, ThreadDumpInfo.ThreadDumpStat> getThreadDumpStatMap() {
            return threadDumpStatMap;
        }

        public void setThreadDumpStatMap(Map<String, ThreadDumpInfo.ThreadDumpStat> threadDumpStatMap) {
            this.threadDumpStatMap = threadDumpStatMap;
        }

        public List<ThreadDumpInfo> getThreadDumpInfoList() {
            return threadDumpInfoList;
        }

        public void setThreadDumpInfoList(List<ThreadDumpInfo> threadDumpInfoList) {
            this.threadDumpInfoList = threadDumpInfoList;
        }

        public List<String> getDeadLockList() {
            return deadLockList;
        }

        public void setDeadLockList(List<String> deadLockList) {
            this.deadLockList = deadLockList;
        }
    }

    /**
     * One shown thread as sent to the client. It holds its identity, the parts parsed from its
     * name, its frames as strings, a trace link, fields copied from the thread's RequestContext,
     * and the monitor's port and ip.
     */
    private static class ThreadDumpInfo {
        private String appName;
        private String traceId;
        private long threadId;
        private String threadName;
        /**
         * The thread name cut off before "/time:". It is the full name when there is no marker or
         * the timestamp is not numeric.
         */
        private String showThreadName;
        private String startTime;
        /**
         * Elapsed milliseconds since the timestamp in the name, kept as a string.
         */
        private String duration;
        private List<String> stackTraceInfoList;
        private String traceUrl;
        private List<TraceStatistics.ThreadTraceStat> threadTraceStatList;
        private List<ThreadInfo.MemSpanInfo> memSpanInfoList;
        private String clientUrl;
        private String userName;
        private String tenantId;
        private String formId;
        private String action;
        private String ip;
        private String monitorPort;
        /**
         * Read from the param hook key monitor.threaddump.termination.showtime on each thread,
         * defaulting to 30, and set whether or not the thread has a request context.
         */
        private long afterTimeShow;
        /**
         * Set only when the thread has a RequestContext; otherwise it stays false.
         */
        private boolean isSupportTerminationSql;

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getThreadName() {
            return threadName;
        }

        public void setThreadName(String threadName) {
            this.threadName = threadName;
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

        public String getTraceUrl() {
            return traceUrl;
        }

        public void setTraceUrl(String traceUrl) {
            this.traceUrl = traceUrl;
        }

        public List<String> getStackTraceInfoList() {
            return stackTraceInfoList;
        }

        public String getTraceId() {
            return traceId;
        }

        public void setTraceId(String traceId) {
            this.traceId = traceId;
        }

        public void setStackTraceInfoList(List<String> stackTraceInfoList) {
            this.stackTraceInfoList = stackTraceInfoList;
        }

        public List<ThreadInfo.MemSpanInfo> getMemSpanInfoList() {
            return memSpanInfoList;
        }

        public void setMemSpanInfoList(List<ThreadInfo.MemSpanInfo> memSpanInfoList) {
            this.memSpanInfoList = memSpanInfoList;
        }

        public List<TraceStatistics.ThreadTraceStat> getThreadTraceStatList() {
            return threadTraceStatList;
        }

        public void setThreadTraceStatList(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
            this.threadTraceStatList = threadTraceStatList;
        }

        public String getShowThreadName() {
            return showThreadName;
        }

        public void setShowThreadName(String showThreadName) {
            this.showThreadName = showThreadName;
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

        public long getThreadId() {
            return threadId;
        }

        public void setThreadId(long threadId) {
            this.threadId = threadId;
        }

        public String getMonitorPort() {
            return monitorPort;
        }

        public void setMonitorPort(String monitorPort) {
            this.monitorPort = monitorPort;
        }

        public long getAfterTimeShow() {
            return afterTimeShow;
        }

        public void setAfterTimeShow(long afterTimeShow) {
            this.afterTimeShow = afterTimeShow;
        }

        public boolean isSupportTerminationSql() {
            return isSupportTerminationSql;
        }

        public void setSupportTerminationSql(boolean supportTerminationSql) {
            isSupportTerminationSql = supportTerminationSql;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        /**
         * Count for one thread state. Each group match adds one to total, so a thread whose name
         * matches two monitor groups adds 2 to total.
         */
        private static class ThreadDumpStat {
            private int total;
            // 线程名称和数量的封装
            private Map<String, Integer> subStatMap;

            public int getTotal() {
                return total;
            }

            public void setTotal(int total) {
                this.total = total;
            }

            public Map<String, Integer> getSubStatMap() {
                return subStatMap;
            }

            public void setSubStatMap(Map<String, Integer> subStatMap) {
                this.subStatMap = subStatMap;
            }
        }
    }

    /**
     * Returns true when a thread should be listed. It rejects excluded names, the dumping thread,
     * names not containing the threadname filter, abandoned-connection threads and stacks with a
     * ProxyHandler frame. In live mode it also rejects shallow stacks: with livesize 18, a thread
     * with 10 frames is hidden and one with 18 frames is kept.
     */
    private boolean isOutPrintThread(ThreadInfo t, String threadname, boolean isDbThread, int livesize, boolean live) {
        String _threadName = t.getThreadName();
        // 排除eye相关线程
        for (String exclude : excludeThreadNameSet) {
            // Lower-casing both sides makes the match case-insensitive, so "eye-http" also hides a
            // thread named "Eye-HTTP-3".
            if (_threadName.toLowerCase().contains(exclude.toLowerCase())) {
                return false;
            }
        }

        // 排除正在执行线程dump的线程
        StackTraceElement[] stes = t.getStackTraceElements();
        // Only the top frame is checked, which drops the thread that is producing this very stack
        // capture.
        if (stes.length > 0 && stes[0] != null && stes[0].toString().contains("Thread.dumpThreads")) {
            return false;
        }

        if (StringUtils.isNotEmpty(threadname) && !_threadName.toLowerCase().contains(threadname.toLowerCase())) {
            return false;
        }

        // 排除abandoned connection
        if (_threadName.toLowerCase().contains("abandoned connection")) {
            return false;
        }

        // Any frame whose text contains ProxyHandler hides the whole thread.
        for (StackTraceElement ste : stes) {
            String toString = ste.toString();
            if (toString.contains("ProxyHandler")) {
                return false;
            }
        }
        if (live && stes.length < livesize) {
            return false;
        }
        return true;
    }

    /**
     * Returns one HTML-ready string per deadlocked thread, or an empty list when
     * findDeadlockedThreads reports none, which it does by returning null. Passing
     * Integer.MAX_VALUE asks JMX for the full stack depth.
     */
    private List<String> getDeadLockInfo() {
        // 获取死锁线程ID数组
        long[] deadlockedThreads = mbean.findDeadlockedThreads();
        if (deadlockedThreads == null || deadlockedThreads.length == 0) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>(4);
        for (long threadId : deadlockedThreads) {
            java.lang.management.ThreadInfo threadInfo = mbean.getThreadInfo(threadId, Integer.MAX_VALUE);
            String s = threadInfo.toString();
            // Newlines become <br> and tabs become three non-breaking spaces so the text lays out
            // in HTML. "owned by" gains "Thread " so the owner reads the same way as the "Thread "
            // prefix added below.
            s = s.replaceAll("\n", "<br>")
                    .replaceAll("\t", "&nbsp;&nbsp;&nbsp;")
                    .replaceAll("owned by", "owned by Thread ");
            list.add("Thread " + s);
        }
        return list;
    }

    /**
     * Always writes a JSON response: code 0 with the data on success, or code -1 with a localized
     * message when anything outside the per-thread catch fails.
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map response = new HashMap();
        try {
            // Names from this property are added on every call, and because the set is static they
            // stay for later requests.
            String names = System.getProperty("monitor.exclude.threads");
            if (StringUtils.isNotEmpty(names)) {
                String[] split = names.split(",");
                for (String threadName : split) {
                    excludeThreadNameSet.add(threadName);
                }
            }

            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            String tlive = params.get("live");
            String tlivesize = params.get("livesize");
            String paramThreadName = params.get("threadname");
            boolean isDbThread = false;
            String dbThread = params.get("isDbThread");
            isDbThread = dbThread == null ? false : "true".equals(dbThread);
            // livesize defaults to 18, and a non-numeric value falls back to 18.
            int livesize = 18;
            if (tlivesize != null) {
                try {
                    livesize = Integer.parseInt(tlivesize);
                } catch (Exception e) {
                    livesize = 18;
                }
            }
            // Live mode is on only for "true" or "on"; any other value, or no value, turns it off.
            boolean live = "true".equals(tlive) || "on".equals(tlive) ? true : false;

            // 计算线程执行时间
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Each thread is handled inside its own try, so an exception drops only that thread
            // from the list and is logged.
            List<ThreadInfo> threads = getSortedThreadsInfo();
            List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>(16);
            Map<String, ThreadDumpInfo.ThreadDumpStat> stats = new HashMap<>(8);
            ThreadDumpAllInfo threadDumpAllInfo = new ThreadDumpAllInfo();
            threadDumpAllInfo.setThreadDumpInfoList(threadDumpInfoList);
            threadDumpAllInfo.setThreadDumpStatMap(stats);
            for (ThreadInfo t : threads) {
                try {
                    ThreadDumpInfo threadDumpInfo = new ThreadDumpInfo();
                    threadDumpInfo.setAppName(Instance.getAppName());
                    String threadName = t.getThreadName();
                    threadDumpInfo.setThreadName(threadName);
                    threadDumpInfo.setThreadId(t.getThreadId());
                    threadDumpInfo.setMonitorPort(MonitorConfig.getMonitorPort());
                    threadDumpInfo.setIp(MonitorConfig.getMonitorIp());

                    // The context is read from the target thread's thread-local and is null for
                    // threads that have none.
                    RequestContext requestContext = getRequestContext(t);
                    if (requestContext != null) {
                        threadDumpInfo.setClientUrl(requestContext.getClientUrl());
                        threadDumpInfo.setTenantId(requestContext.getTenantId());
                        threadDumpInfo.setUserName(requestContext.getUserName());

                        if (StringUtils.isNotEmpty(requestContext.getQueryString())) {
                            // Query parameter f becomes formId and ac becomes action, for example
                            // "f=bos_user&ac=save".
                            Map<String, String> parameterMap = parseQueryString(requestContext.getQueryString());
                            threadDumpInfo.setFormId(parameterMap.get("f"));
                            threadDumpInfo.setAction(parameterMap.get("ac"));
                        }
                        threadDumpInfo.setSupportTerminationSql(ThreadDumpUtil.isSupportTerminationSql(requestContext));
                    }
                    // 获取开关参数指定数值，控制显示展示下线程的按钮
                    String afterShowTime = ThreadDumpParamHook.getValue("monitor.threaddump.termination.showtime");
                    if (StringUtils.isEmpty(afterShowTime)) {
                        // 默认30秒
                        afterShowTime = "30";
                    }
                    threadDumpInfo.setAfterTimeShow(Long.parseLong(afterShowTime));

                    // Counting happens before the null-stack and filter checks, so the stats cover
                    // hidden threads too. A name matching several groups is counted once per
                    // group.
                    boolean find = false;
                    for (String monitorThread : monitorThreads) {
                        if (t.getThread().getName().indexOf(monitorThread) >= 0) {
                            handleThreadStat(stats, t, monitorThread);
                            find = true;
                        }
                    }
                    if (!find) {
                        handleThreadStat(stats, t, "others");
                    }

                    StackTraceElement[] stes = t.getStackTraceElements();
                    if (stes == null)
                        continue;

                    boolean isOutThread = isOutPrintThread(t, paramThreadName, isDbThread, livesize, live);
                    if (!isOutThread)
                        continue;

                    // pos > 0 requires the marker to come after at least one character. For a name
                    // "RpcRequest-7/time:" plus 13 digits T plus "/traceId:ab12/x", the shown name
                    // is "RpcRequest-7", the start time is T formatted, the duration is now minus
                    // T, and the trace id is "ab12".
                    int pos = threadName.indexOf(TIME_STR);
                    String showThreadName;
                    String traceId = null;
                    if (pos > 0) {
                        showThreadName = threadName.substring(0, pos);
                        try {
                            // A non-numeric timestamp restores the full name and leaves start time
                            // and duration unset, while the trace id is still parsed. Fewer than
                            // 13 characters after the marker throws
                            // StringIndexOutOfBoundsException, which goes to the per-thread catch,
                            // and the thread is omitted.
                            long time = Long.parseLong(threadName.substring(pos + TIME_STR.length(), pos + 13 + TIME_STR.length()));
                            cal.setTimeInMillis(time);
                            threadDumpInfo.setStartTime(formatter.format(cal.getTime()));
                            threadDumpInfo.setDuration(String.valueOf((System.currentTimeMillis() - time)));
                        } catch (NumberFormatException e) {
                            showThreadName = threadName;
                        }
                        // The trace id is only looked for in names that also carry a time marker.
                        int traceIdPos = threadName.indexOf(TRACE_ID_STR);
                        if (traceIdPos > 0) {
                            traceId = threadName.substring(traceIdPos + TRACE_ID_STR.length()).split("/")[0];
                        }
                    } else {
                        showThreadName = threadName;
                    }

                    threadDumpInfo.setShowThreadName(showThreadName);
                    if (traceId != null) {
                        String url;
                        // A reporter type containing "zipkin" links to the tc/traces path; any
                        // other setting links to the built-in trace page route.
                        String traceType = System.getProperty("gov.trace.reporter.type");
                        if (StringUtils.isNotEmpty(traceType) && traceType.contains("zipkin")) {
                            url = "tc/traces/" + traceId;
                        } else {
                            url = "#/trace-new?showFoldHeader=false&showFoldIcon=false&traceId=" + traceId;
                        }
                        threadDumpInfo.setTraceUrl(url);
                        threadDumpInfo.setTraceId(traceId);
                    }
                    threadDumpInfo.setMemSpanInfoList(t.getMemSpanInfo());

                    // Trace statistics are copied only for threads with a time marker.
                    if (pos > 0 && t.getTraceStatisticList() != null) {
                        threadDumpInfo.setThreadTraceStatList(t.getTraceStatisticList());
                    }

                    List<String> stackInfoList = new ArrayList<>(16);
                    for (StackTraceElement ste : stes) {
                        String toString = ste.toString();
                        stackInfoList.add(toString);
                    }
                    threadDumpInfo.setStackTraceInfoList(stackInfoList);

                    threadDumpInfoList.add(threadDumpInfo);
                } catch (Exception e) {
                    log.error("ThreadDumpApiHandler: threadDump query error, error info: {}, Log TraceId: {}",
                            e.getMessage(), RequestContext.get().getTraceId());
                }
            }
            // 获取线程死锁状态,若存在则返回死锁线程列表
            threadDumpAllInfo.setDeadLockList(getDeadLockInfo());

            response.put("code", 0);
            response.put("data", threadDumpAllInfo);
            response.put("msg", "success");
        } catch (Exception e) {
            // Reached only for failures outside the per-thread try, such as parameter parsing or
            // the deadlock check.
            log.error(LangRes.get("ThreadDumpApiHandler_0", "线程堆栈查询异常"), e);
            response.put("code", -1);
            response.put("msg", LangRes.get("ThreadDumpApiHandler_1", "线程堆栈查询异常,异常信息为: {0}, 日志TraceId: {1}", e.getMessage(), RequestContext.get().getTraceId()));
        }
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    /**
     * Maps the thread's current state to a bucket name; NEW and TERMINATED threads are counted in
     * no bucket.
     */
    private void handleThreadStat(Map<String, ThreadDumpInfo.ThreadDumpStat> stats, ThreadInfo t, String monitorThread) {
        if (t.getThread().getState() == Thread.State.WAITING) {
            fillStatMap(stats, monitorThread, "WAITING");
        } else if (t.getThread().getState() == Thread.State.RUNNABLE) {
            fillStatMap(stats, monitorThread, "RUNNABLE");
        } else if (t.getThread().getState() == Thread.State.BLOCKED) {
            fillStatMap(stats, monitorThread, "BLOCKED");
        } else if (t.getThread().getState() == Thread.State.TIMED_WAITING) {
            fillStatMap(stats, monitorThread, "TIMED_WAITING");
        }
    }

    /**
     * Bumps the bucket total and the group's count within it. The first RUNNABLE RpcRequest thread
     * creates {total 1, {RpcRequest:1}}, and a later RUNNABLE http-request thread turns it into
     * {total 2, {RpcRequest:1, http-request:1}}.
     */
    private void fillStatMap(Map<String, ThreadDumpInfo.ThreadDumpStat> stats, String monitorThread, String flag) {
        ThreadDumpInfo.ThreadDumpStat threadDumpStat = stats.get(flag);
        if (threadDumpStat == null) {
            threadDumpStat = new ThreadDumpInfo.ThreadDumpStat();
            threadDumpStat.setTotal(1);
            stats.put(flag, threadDumpStat);
        } else {
            threadDumpStat.setTotal(threadDumpStat.getTotal() + 1);
        }
        Map<String,Integer> subStatMap = threadDumpStat.getSubStatMap();
        if( subStatMap == null ){
            subStatMap = new HashMap<>();
            threadDumpStat.setSubStatMap(subStatMap);
        }
        subStatMap.merge(monitorThread,1,Integer::sum);
    }

    /**
     * 将线程结果按照时间从小到大排序
     *
     * @param threads 线程列表
     */
    public static List<ThreadInfo> sort(List<ThreadInfo> threads) {
        // Bubble sort on an array copy, returned as a fixed-size Arrays.asList view. Marked
        // threads move ahead of unmarked ones, and marked threads are ordered by ascending
        // timestamp. Unmarked threads keep their relative order, and a pair whose timestamps fail
        // to parse is left as is.
        ThreadInfo[] threadIfs = threads.toArray(new ThreadInfo[0]);
        int size = threadIfs.length;
        for (int i = 0; i < size; i++) {
            for (int j = 1; j < size - i; j++) {
                ThreadInfo threadIf1 = threadIfs[j - 1];
                ThreadInfo threadIf2 = threadIfs[j];
                String preName = threadIf1.getThreadName();
                String sufName = threadIf2.getThreadName();
                int prePos = preName.indexOf(TIME_STR);
                int sufPos = sufName.indexOf(TIME_STR);
                // Because the test is > 0, a name that starts with "/time:" counts as unmarked.
                if (prePos < 0 && sufPos > 0) {
                    ThreadInfo temp = threadIfs[j - 1];
                    threadIfs[j - 1] = threadIfs[j];
                    threadIfs[j] = temp;
                } else if (prePos > 0 && sufPos > 0) {
                    try {
                        long l1 = Long.parseLong(preName.substring(prePos + TIME_STR.length(), prePos + TIME_STR.length() + 13));
                        long l2 = Long.parseLong(sufName.substring(sufPos + TIME_STR.length(), sufPos + TIME_STR.length() + 13));
                        if (l1 > l2) {
                            ThreadInfo temp = threadIfs[j - 1];
                            threadIfs[j - 1] = threadIfs[j];
                            threadIfs[j] = temp;
                        }
                    } catch (Exception e) {
                        // Intentionally empty.
                    }
                }
            }
        }
        return Arrays.asList(threadIfs);
    }


    /**
     * Reads RequestContext's private static field "current" by reflection and fetches that
     * thread-local's value as seen by the target thread. Any failure is logged and yields null,
     * which the caller checks for.
     */
    private RequestContext getRequestContext(ThreadInfo threadInfo) {
        RequestContext requestContext = null;
        try {
            Field field = RequestContext.class.getDeclaredField("current");
            field.setAccessible(true);
            requestContext = (RequestContext) ThreadLocalUtils.getThreadLocalValue(threadInfo.getThread(), (ThreadLocal) field.get(null));
        } catch (Exception e) {
            log.error("get RequestContext fiald. ", e);
        }
        return requestContext;
    }

    /**
     * Splits on "&" and then "=". Pieces without "=" are skipped, and a later duplicate key
     * overwrites an earlier one.
     */
    private Map<String, String> parseQueryString(String queryString) {
        String[] params = queryString.split("&");
        Map<String, String> queryMap = new HashMap<>(params.length);

        for (String param : params) {
            if (!param.isEmpty() && param.contains("=")) {
                String[] keyValue = param.split("=");
                // String.split drops trailing empty strings, so "k=" gives k -> "". "a=b=c" keeps
                // only "b", and "=v" is stored under the empty key.
                queryMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return queryMap;
    }

}
