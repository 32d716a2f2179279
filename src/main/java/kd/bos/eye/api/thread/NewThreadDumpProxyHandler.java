/*
 * Serves an HTTP request that snapshots every live JVM thread, filters the threads by query
 * parameters and returns a JSON report. handle0 calls createAllThreadDumpInfo. getThreadInfoList
 * captures each thread's stack and in-flight trace spans, and filteredThreadInfoList applies the
 * name, key, trace-id and live filters. For each surviving thread, the request context is read
 * from the thread's ThreadLocal, the start time and trace id encoded in its name are parsed, and
 * per-state counters are added to a shared statistic map. Deadlocked threads found through
 * ThreadMXBean are attached as HTML-formatted strings. The monitored and excluded name fragments
 * are loaded once from system properties when the class initializes.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewThreadDumpProxyHandler extends AbstractHttpHandler {

	/**
	 * Marker in a thread name: the part before it becomes the shown name, and exactly 13
	 * characters after it are parsed as epoch milliseconds in fillThreadDumpInfo.
	 */
	private static final String TIME_SYMBOL = "/time:";
	/**
	 * The trace id is the text after this marker up to the next '/'. It is only looked for when
	 * TIME_SYMBOL was found past position 0.
	 */
	private static final String TRACE_ID_SYMBOL = "/traceId:";
	private final static ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
	/**
	 * Name substrings, matched case-sensitively: any thread whose name contains one is dropped by
	 * both filter methods. The static block fills this set; 6 is only an initial capacity.
	 */
	private final static Set<String> excludeThreadNames = new HashSet<>(6);
	/**
	 * Setting monitor.hidden.threads replaces this whole default list rather than adding to it.
	 */
	private final static String HIDDEN_THREADS = System.getProperty("monitor.hidden.threads",
			"HistoricalDataClearService,ShardingMovingService,MsgJetSubscirbe,PKTempTableDBRegistryHeartbeatService,PKTempTableDBRegistryClearService");
	/**
	 * Name fragments used as sub-statistic buckets in handleThreadStatisticMap; a thread matching
	 * none is counted under "other".
	 */
	private final static List<String> monitorThreadList = new ArrayList<>();
	/**
	 * DateTimeFormatter is immutable and thread-safe, so one shared static instance can serve
	 * concurrent requests.
	 */
	private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Logger log = LoggerFactory.getLogger(NewThreadDumpProxyHandler.class);

	static {
		String DEFAULT_MONITOR_THREAD = "RpcRequest,MQ-rabbit-pool,http-request";
		// Split on commas with no trimming, so "a, b" yields the fragment " b" with its leading
		// space.
		String monitorThread = System.getProperty("monitor_threads", DEFAULT_MONITOR_THREAD);
		String[] threads = monitorThread.split(",");
		monitorThreadList.addAll(Arrays.asList(threads));

		// Always excluded, whatever monitor.hidden.threads holds.
		excludeThreadNames.add("monitor-http");

		String[] split = HIDDEN_THREADS.split(",");
		excludeThreadNames.addAll(Arrays.asList(split));
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		AllThreadDumpInfo allThreadDumpInfo = createAllThreadDumpInfo(exchange);
		String str = JSONUtils.toString(allThreadDumpInfo);
		writeJson(str, exchange);
	}

	/**
	 * The statistic map and result list are attached to the report first and then filled in place.
	 * A thread whose processing throws is logged and left out while the rest are still reported.
	 */
	private AllThreadDumpInfo createAllThreadDumpInfo(HttpExchange exchange) {
		List<ThreadInfo> filterThreadInfoList = filteredThreadInfoList(exchange, getThreadInfoList());
		// Deadlock detection runs after the stack snapshot, so the two describe slightly different
		// moments.
		List<String> deadLockThreadInfoList = getDeadLockThreadInfoList();
		Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
		String appName = params.get("appname");
		String ip = params.get("ip");
		List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>(16);
		Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap = new HashMap<>(8);
		AllThreadDumpInfo allThreadDumpInfo = new AllThreadDumpInfo();
		allThreadDumpInfo.setThreadDumpInfoList(threadDumpInfoList);
		allThreadDumpInfo.setThreadDumpStatisticMap(threadDumpStatisticMap);

		for (ThreadInfo threadInfo : filterThreadInfoList) {
			try {
				ThreadDumpInfo threadDumpInfo = new ThreadDumpInfo();
				// Null when the reflective ThreadLocal lookup fails or the thread has no context
				// set.
				RequestContext requestContext = getRequestContext(threadInfo);
				if (requestContext != null) {
					threadDumpInfo.setClientUrl(requestContext.getClientUrl());
					threadDumpInfo.setTenantId(requestContext.getTenantId());
					// The user name is withheld when monitor.privacy.enable is "true", compared
					// case-insensitively.
					if (!enableControlPrivacy()) {
						threadDumpInfo.setUserName(requestContext.getUserName());
					}
					if (StringUtils.isNotEmpty(requestContext.getQueryString())) {
						Map<String, String> parameterMap = parseQueryString(requestContext.getQueryString());
						threadDumpInfo.setFormId(parameterMap.get("f"));
						threadDumpInfo.setAction(parameterMap.get("ac"));
					}
					threadDumpInfo.setSupportTerminationSql(ThreadDumpUtil.isSupportTerminationSql(requestContext));
				}

				// Read once per thread, defaulting to 30 when empty. A non-numeric value makes
				// Long.parseLong throw, which the catch below logs, and that thread is then left
				// out.
				String afterShowTime = ThreadDumpParamHook.getValue("monitor.threaddump.termination.showtime");
				if (StringUtils.isEmpty(afterShowTime)) {
					afterShowTime = "30";
				}
				threadDumpInfo.setAfterTimeShow(Long.parseLong(afterShowTime));

				threadDumpInfo.setAppName(appName);
				threadDumpInfo.setIp(ip);
				threadDumpInfo.setThreadId(threadInfo.getThreadId());
				String threadName = threadInfo.getThreadName();
				threadDumpInfo.setThreadName(threadName);
				// Counts only threads that passed the filter, and runs before fillThreadDumpInfo.
				handleThreadStatisticMap(threadInfo, threadDumpStatisticMap);
				fillThreadDumpInfo(threadInfo, threadDumpInfo);
				threadDumpInfo.setMemSpanInfoList(threadInfo.getMemSpanInfo());
				threadDumpInfo.setRemoteIPAndPort(getRemoteIpAndPort(threadInfo.getMemSpanInfo()));
				threadDumpInfo.setMonitorPort(MonitorConfig.getMonitorPort());
				List<String> stackInfoList = new ArrayList<>(16);
				// Frames are kept as StackTraceElement.toString text, top of stack first.
				for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
					stackInfoList.add(stackTraceElement.toString());
				}
				threadDumpInfo.setStackTraceInfoList(stackInfoList);
				threadDumpInfoList.add(threadDumpInfo);
			} catch (Exception e) {
				log.error("NewThreadDumpProxyHandler: threadDump query error, error info: {}, Log TraceId: {}", e.getMessage(), RequestContext.get().getTraceId());
			}
		}
		// Null rather than an empty list when no deadlock was found.
		allThreadDumpInfo.setDeadLockList(deadLockThreadInfoList);
		return allThreadDumpInfo;
	}

	/**
	 * Thread.getAllStackTraces gives one map entry per live thread. Each thread also gets its
	 * trace statistics, and each of its in-flight instrument spans becomes a MemSpanInfo. A span's
	 * duration is measured against the current time, so a span stamped at T with the clock now at
	 * T+3500 reports "3500".
	 */
	private List<kd.bos.eye.api.thread.ThreadInfo> getThreadInfoList() {

		Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
		List<ThreadInfo> threadInfoList = new ArrayList<>();
		allStackTraces.forEach((thread, stackTraceElements) -> {
			ThreadInfo threadInfo = new ThreadInfo(thread.getId(), thread.getName(), stackTraceElements, thread);
			List<TraceStatistics.ThreadTraceStat> threadTraceStatList = TraceStatistics.getThreadTraceStatisticInfo(thread);
			threadInfo.setTraceStatisticList(threadTraceStatList);
			Map<MemSpan, Long> instrumentMap = TracerImpl.getInstrumentMap(thread);
			List<ThreadInfo.MemSpanInfo> memSpanInfoList = new ArrayList<>(4);
			if (instrumentMap != null) {
				instrumentMap.forEach((memSpan, timeStamp) -> {
					Instant instant = Instant.ofEpochMilli(timeStamp);
					ThreadInfo.MemSpanInfo memSpanInfo = new ThreadInfo.MemSpanInfo();
					memSpanInfo.setExecuteMethod(memSpan.getType() + "." + memSpan.getName());
					memSpanInfo.setMethodDuration(String.valueOf(System.currentTimeMillis() - timeStamp));
					memSpanInfo.setMethodStartTime(dateTimeFormatter.format(ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())));

					List<KeyValueEntity> details = new ArrayList<>(4);
					Map<String, String> tags = memSpan.tags();
					if (tags != null) {
						tags.forEach((tagKey, tagValue) -> {
							// 不输出service标签
							if (!"service".equals(tagKey)) {
								details.add(new KeyValueEntity(tagKey, tagValue));
							}

						});
					}
					memSpanInfo.setDetails(details);
					memSpanInfoList.add(memSpanInfo);
				});
			}
			threadInfo.setMemSpanInfo(memSpanInfoList);
			threadInfoList.add(threadInfo);
		});
		return threadInfoList;
	}

	/**
	 * findDeadlockedThreads returns null when no thread is deadlocked, and this method then
	 * returns null too. Otherwise each id is turned into one display string.
	 */
	private List<String> getDeadLockThreadInfoList() {
		long[] deadLockedThreadIds = threadMXBean.findDeadlockedThreads();
		if (deadLockedThreadIds == null || deadLockedThreadIds.length == 0) {
			return null;
		}
		List<String> deadLockThreadInfoList = new ArrayList<>(deadLockedThreadIds.length);
		for (long threadId : deadLockedThreadIds) {
			java.lang.management.ThreadInfo threadInfo = threadMXBean.getThreadInfo(threadId, Integer.MAX_VALUE);
			String threadInfoString = threadInfo.toString();
			// replaceAll takes regexes, but these patterns contain no metacharacters. Newlines
			// become <br> and tabs become three &nbsp;. "owned by" gains "Thread " so the owner
			// reads like the "Thread " prefix added to each entry.
			threadInfoString = threadInfoString.replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;")
					.replaceAll("owned by", "owned by Thread ");
			deadLockThreadInfoList.add("Thread " + threadInfoString + "<br>");
		}
		return deadLockThreadInfoList;
	}


	/**
	 * Reads live, livesize, threadname, key, excludeKey and traceId from the request query; a
	 * thread must pass every filter. A missing traceId becomes "", and contains("") is true for
	 * every name, so that filter then keeps all threads.
	 */
	private List<kd.bos.eye.api.thread.ThreadInfo> filteredThreadInfoList(HttpExchange exchange, List<kd.bos.eye.api.thread.ThreadInfo> threadInfoList) {
		Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
		final String paramThreadLive = params.get("live");
		final String paramLiveSize = params.get("livesize");
		final String paramThreadName = params.get("threadname");
		final String paramKey = params.get("key");
		final String paramExcludeKey = params.get("excludeKey");
		final String traceId = params.get("traceId") == null ? "" : params.get("traceId");

		// "on" is accepted alongside "true", as an HTML checkbox sends. With live on, only threads
		// with at least liveSize frames are kept. liveSize defaults to 18 and stays 18 if livesize
		// does not parse; with livesize=20, a 19-frame thread is dropped.
		final boolean isLive = "true".equals(paramThreadLive) || "on".equals(paramThreadLive);
		List<String> excludeKeys = null;
		if (StringUtils.isNotEmpty(paramExcludeKey)) {
			// Entries may be separated by ',' or ';'.
			excludeKeys = new ArrayList<>(Arrays.asList(paramExcludeKey.split("[,;]")));
		}
		int liveSize = 18;
		if (paramLiveSize != null) {
			try {
				liveSize = Integer.parseInt(paramLiveSize);
			} catch (Exception e) {
				// ignore
			}
		}
		// Effectively final copies so the lambdas below can capture them.
		int finalLiveSize = liveSize;
		List<String> finalExcludeKeys = excludeKeys;
		// When threadname contains "otherthread", the result is the threads matching the name list
		// followed by those chosen by isOutputOtherThreadInfo, each passing the same key and
		// trace-id filters.
		if(paramThreadName != null && paramThreadName.contains("otherthread")){
			List<kd.bos.eye.api.thread.ThreadInfo> matchedThreadInfoList = threadInfoList.stream()
					.filter(threadInfo -> isOutputThreadInfo(threadInfo, paramThreadName, finalExcludeKeys, finalLiveSize, isLive))
					.filter(threadInfo -> isContainKey(threadInfo, paramKey))
					.filter(threadInfo -> threadInfo.getThreadName().contains(traceId))
					.collect(Collectors.toList());
			List<kd.bos.eye.api.thread.ThreadInfo> otherThreadInfoList = threadInfoList.stream()
					.filter(threadInfo -> isOutputOtherThreadInfo(threadInfo, paramThreadName, finalExcludeKeys, finalLiveSize, isLive))
					.filter(threadInfo -> isContainKey(threadInfo, paramKey))
					.filter(threadInfo -> threadInfo.getThreadName().contains(traceId))
					.collect(Collectors.toList());
			List<kd.bos.eye.api.thread.ThreadInfo> newList = new ArrayList<>();
			newList.addAll(matchedThreadInfoList);
			newList.addAll(otherThreadInfoList);
			return newList;
		}else{
			return threadInfoList.stream()
					.filter(threadInfo -> isOutputThreadInfo(threadInfo, paramThreadName, finalExcludeKeys, finalLiveSize, isLive))
					.filter(threadInfo -> isContainKey(threadInfo, paramKey))
					.filter(threadInfo -> threadInfo.getThreadName().contains(traceId))
					.collect(Collectors.toList());

		}




	}

	/**
	 * Keeps threads outside five hard-coded pool families, matched case-insensitively by name. It
	 * then applies the same exclusions as isOutputThreadInfo, except the threadname list check.
	 */
	private boolean isOutputOtherThreadInfo(ThreadInfo threadInfo, String paramThreadName, List<String> excludeKeys, int liveSize, boolean isLive) {
		String threadName = threadInfo.getThreadName();
		String paramThreadName1= "RpcRequest,http-request-pool,MQConsumerChannelMonitor,RabbitMqAsyncConsumer,BOSSchedule,";
		if(threadName.toLowerCase().contains("http-request-pool")){
			return false;
		}
		if(threadName.toLowerCase().contains("rpcrequest")){
			return false;
		}
		if(threadName.toLowerCase().contains("mqconsumerchannelmonitor")){
			return false;
		}
		if(threadName.toLowerCase().contains("rabbitmqasyncconsumer")){
			return false;
		}
		if(threadName.toLowerCase().contains("bosschedule")){
			return false;
		}
		for (String exclude : excludeThreadNames) {
			if (threadName.contains(exclude)) {
				return false;
			}
		}
		// 过滤忽略关键字
		if (excludeKeys != null) {
			// Each exclude key is matched case-sensitively against the thread name and each
			// frame's class and method name. An empty entry, as in "a,,b", matches every thread.
			for (String excludeKey : excludeKeys) {
				if (threadInfo.getThreadName().contains(excludeKey)) {
					return false;
				}
				for (java.lang.StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
					if (stackTraceElement.getClassName().contains(excludeKey) || stackTraceElement.getMethodName().contains(excludeKey)) {
						return false;
					}
				}
			}
		}
		StackTraceElement[] stackTraceElements = threadInfo.getStackTraceElements();
		if (stackTraceElements == null) {
			return false;
		}

		// 排除栈顶为Thread.dumpThreads的线程
		if (stackTraceElements.length > 0 && stackTraceElements[0] != null && stackTraceElements[0].toString().contains("Thread.dumpThreads")) {
			return false;
		}

		if(threadName.toLowerCase().contains("abandoned connection")){
			return false;
		}

		//排除线程信息中体现有ProxyHandler
		for(StackTraceElement stackTraceElement: stackTraceElements){
			// toString includes the class name, so any frame whose class name contains this text
			// matches.
			if(stackTraceElement.toString().contains("ProxyHandler")){
				return false;
			}
		}

		// Without live every remaining thread passes; with it, stack depth must reach liveSize.
		return !isLive || stackTraceElements.length >= liveSize;
	}

	/**
	 * Applies the static exclusions, the exclude keys and the empty-stack and dumpThreads checks.
	 * It then requires the name to contain one of the comma-separated threadname fragments and
	 * finally applies the live depth check.
	 */
	private boolean isOutputThreadInfo(ThreadInfo threadInfo, String paramThreadName, List<String> excludeKeys, int liveSize, boolean isLive) {
		String threadName = threadInfo.getThreadName();
		for (String exclude : excludeThreadNames) {
			if (threadName.contains(exclude)) {
				return false;
			}
		}
		// 过滤忽略关键字
		if (excludeKeys != null) {
			for (String excludeKey : excludeKeys) {
				if (threadInfo.getThreadName().contains(excludeKey)) {
					return false;
				}
				for (java.lang.StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
					if (stackTraceElement.getClassName().contains(excludeKey) || stackTraceElement.getMethodName().contains(excludeKey)) {
						return false;
					}
				}
			}
		}
		StackTraceElement[] stackTraceElements = threadInfo.getStackTraceElements();
		if (stackTraceElements == null) {
			return false;
		}

		// 排除栈顶为Thread.dumpThreads的线程
		if (stackTraceElements.length > 0 && stackTraceElements[0] != null && stackTraceElements[0].toString().contains("Thread.dumpThreads")) {
			return false;
		}

		if (StringUtils.isNotEmpty(paramThreadName)) {
			String[] threadNames = paramThreadName.split(",");
			// The loop stops early on a match and returns false only when the last fragment also
			// misses. With "rpc,mq", "MQ-rabbit-pool-3" misses "rpc" at i=0 and matches "mq" at
			// i=1, so it is kept; "main" misses at i=1 and is rejected.
			for (int i = 0; i < threadNames.length && !threadName.toLowerCase().contains(threadNames[i].toLowerCase()); i++) {
				if (i == threadNames.length - 1) {
					return false;
				}
			}
		}

		if(threadName.toLowerCase().contains("abandoned connection")){
			return false;
		}

		//排除线程信息中体现有ProxyHandler
		for(StackTraceElement stackTraceElement: stackTraceElements){
			if(stackTraceElement.toString().contains("ProxyHandler")){
				return false;
			}
		}

		return !isLive || stackTraceElements.length >= liveSize;
	}

	/**
	 * A null key keeps every thread. Otherwise the thread needs one ','/';'-separated key in its
	 * name or in some frame's class or method name. The inner break leaves only the frame loop,
	 * which does not change the result.
	 */
	private boolean isContainKey(ThreadInfo threadInfo, String paramKey) {
		if (paramKey == null) {
			return true;
		}
		String[] keys = paramKey.split("[,;]");
		boolean isContain = false;
		for (String key : keys) {
			if (threadInfo.getThreadName().contains(key)) {
				isContain = true;
				break;
			}
			for (StackTraceElement stackTraceElement : threadInfo.getStackTraceElements()) {
				if (stackTraceElement.getClassName().contains(key) || stackTraceElement.getMethodName().contains(key)) {
					isContain = true;
					break;
				}
			}
		}
		return isContain;
	}

	/**
	 * pos > 0 means the marker must follow at least one name character. For "Pool-1/time:<13
	 * digits>/traceId:abc/x" the shown name is "Pool-1", the start time comes from the digits and
	 * the trace id is "abc".
	 */
	private void fillThreadDumpInfo(ThreadInfo threadInfo, ThreadDumpInfo threadDumpInfo) {
		String threadName = threadInfo.getThreadName();
		int pos = threadName.indexOf(TIME_SYMBOL);
		String showThreadName;
		String traceId = null;
		if (pos > 0) {
			showThreadName = threadName.substring(0, pos);
			try {
				// Fewer than 13 characters after the marker makes substring throw
				// StringIndexOutOfBoundsException. That is not caught here, so
				// createAllThreadDumpInfo drops the thread.
				long time = Long.parseLong(threadName.substring(pos + TIME_SYMBOL.length(), pos + 13 + TIME_SYMBOL.length()));
				threadDumpInfo.setStartTime(dateTimeFormatter.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())));
				threadDumpInfo.setDuration(String.valueOf(System.currentTimeMillis() - time));
			} catch (NumberFormatException e) {
				// Non-numeric digits keep the full name and leave start time and duration unset,
				// but the trace id is still parsed below.
				showThreadName = threadName;
			}
			int traceIdPos = threadName.indexOf(TRACE_ID_SYMBOL);
			if (traceIdPos > 0) {
				traceId = threadName.substring(traceIdPos + TRACE_ID_SYMBOL.length()).split("/")[0];
			}
		} else {
			showThreadName = threadName;
			threadDumpInfo.setStartTime("");
			threadDumpInfo.setDuration("");
		}
		threadDumpInfo.setShowThreadName(showThreadName);
		if(traceId != null){
			threadDumpInfo.setTraceId(traceId);
		}
		// Trace statistics are attached only to threads whose name carries the time marker.
		if (pos > 0 && threadInfo.getTraceStatisticList() != null) {
			threadDumpInfo.setThreadTraceStatList(threadInfo.getTraceStatisticList());
		}
	}

	/**
	 * A thread whose name contains several monitored fragments is counted in each fragment's
	 * bucket. Its state total then also rises once per match, so one thread matching two fragments
	 * adds 2.
	 */
	private void handleThreadStatisticMap(ThreadInfo threadInfo, Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap) {

		boolean find = false;
		for (String monitorThread : monitorThreadList) {
			if (threadInfo.getThread().getName().contains(monitorThread)) {
				handleThreadStatistic(threadDumpStatisticMap, threadInfo, monitorThread);
				find = true;
			}
		}

		if (!find) {
			handleThreadStatistic(threadDumpStatisticMap, threadInfo, "other");
		}

	}

	/**
	 * The state is read live now, not when the stack was taken; NEW and TERMINATED threads are not
	 * counted.
	 */
	private void handleThreadStatistic(Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap, ThreadInfo threadInfo, String monitorThread) {
		if (threadInfo.getThread().getState() == Thread.State.WAITING) {
			fillStatisticMap(threadDumpStatisticMap, monitorThread, "WAITING");
		} else if (threadInfo.getThread().getState() == Thread.State.RUNNABLE) {
			fillStatisticMap(threadDumpStatisticMap, monitorThread, "RUNNABLE");
		} else if (threadInfo.getThread().getState() == Thread.State.BLOCKED) {
			fillStatisticMap(threadDumpStatisticMap, monitorThread, "BLOCKED");
		} else if (threadInfo.getThread().getState() == Thread.State.TIMED_WAITING) {
			fillStatisticMap(threadDumpStatisticMap, monitorThread, "TIMED_WAITING");
		}
	}

	/**
	 * Keyed by state name, each entry holds a total and per-fragment counts. Two WAITING
	 * RpcRequest threads and one WAITING unmatched thread give WAITING total 3 with sub-counts
	 * {RpcRequest=2, other=1}.
	 */
	private void fillStatisticMap(Map<String, ThreadDumpInfo.ThreadDumpStatistic> paramThreadDumpStatisticMap, String monitorThread, String flag) {
		ThreadDumpInfo.ThreadDumpStatistic threadDumpStatistic = paramThreadDumpStatisticMap.get(flag);
		if (threadDumpStatistic == null) {
			threadDumpStatistic = new ThreadDumpInfo.ThreadDumpStatistic();
			threadDumpStatistic.setTotal(1);
			paramThreadDumpStatisticMap.put(flag, threadDumpStatistic);
		} else {
			threadDumpStatistic.setTotal(threadDumpStatistic.getTotal() + 1);
		}
		Map<String, Integer> subStatMap = threadDumpStatistic.getSubStatisticMap();
		if (subStatMap == null) {
			subStatMap = new HashMap<>();
			threadDumpStatistic.setSubStatisticMap(subStatMap);
		}
		subStatMap.merge(monitorThread, 1, Integer::sum);
	}

	/**
	 * Only spans whose method contains "DefaultFuture.get" are examined, and their remoteUrl tag
	 * is taken minus its first character. If several match, the last one wins; if none match, the
	 * result is null.
	 */
	private String getRemoteIpAndPort(List<ThreadInfo.MemSpanInfo> memSpanInfoList) {
		String ipAndPort = null;
		for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
			String executeMethod = memSpanInfo.getExecuteMethod();
			if (!executeMethod.contains("DefaultFuture.get")) {
				continue;
			}
			for (KeyValueEntity keyValueEntity : memSpanInfo.getDetails()) {
				if (keyValueEntity.getKey().equals("remoteUrl")) {
					ipAndPort = keyValueEntity.getValue().toString().substring(1);
				}
			}
		}
		return ipAndPort;
	}

	/**
	 * Reflectively reads RequestContext's static ThreadLocal field "current", then
	 * ThreadLocalUtils fetches that ThreadLocal's value as held by the target thread. Any failure
	 * is logged and yields null.
	 */
	private RequestContext getRequestContext(ThreadInfo threadInfo) {
		RequestContext requestContext = null;
		try {
			Field field = RequestContext.class.getDeclaredField("current");
			field.setAccessible(true);
			requestContext = (RequestContext) ThreadLocalUtils.getThreadLocalValue(threadInfo.getThread(), (ThreadLocal<RequestContext>) field.get(null));

		} catch (Exception e) {
			log.error("get RequestContext fiald. ", e);
		}

		return requestContext;
	}

	/**
	 * No URL decoding is done. "a=b=c" maps a to "b", "f=" maps f to "", and for a repeated key
	 * the last occurrence wins.
	 */
	private Map<String, String> parseQueryString(String queryString) {
		String[] params = queryString.split("&");
		Map<String, String> queryMap = new HashMap<>(params.length);
		for (String param : params) {
			if (!param.isEmpty() && param.contains("=")) {
				String[] keyValue = param.split("=");
				queryMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
		}
		return queryMap;
	}

	/**
	 * The property is read on every call, so changing it takes effect on the next request.
	 */
	private boolean enableControlPrivacy() {
		String enablePrivacy = System.getProperty("monitor.privacy.enable", "false");
		return "true".equalsIgnoreCase(enablePrivacy);
	}
}
