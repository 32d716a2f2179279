/*
 * Follows one RPC call chain across cluster nodes for a single trace id and renders the thread
 * dump of each hop as an HTML fragment. handle0 reads user, traceId and ipAndPort from the query
 * string, and getAllRemoteThreadDumpInfo fetches the first hop's dump through monitor proxy URLs
 * built for each matching node. It then follows each dump's remote IP and port until there is
 * none, a fetch yields nothing, or an address repeats. createRemoteThreadDumpHtml joins the
 * per-hop sections, and the result is sent as UTF-8 HTML, empty when no hop was found.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangUtil;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class NewRemoteThreadHandler extends AbstractHttpHandler {
	private static final Log logger = LogFactory.getLog(NewRemoteThreadHandler.class);

	/**
	 * Read timeout in seconds, parsed once at class load from a system property with a default of
	 * 60; getThreadDumpInfoJsonFromUrl multiplies it by 1000 and pairs it with a fixed 5000 ms
	 * connect timeout.
	 */
	private static final int readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
	/**
	 * Header pair taken from EyeProxyHandler and attached to every node request made in
	 * getThreadDumpInfoJsonFromUrl.
	 */
	private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
	private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;

	/**
	 * Collects the hop list, builds the HTML only when at least one hop exists, and always sends a
	 * response, even an empty body.
	 */
	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
		String userName = params.get("user");
		String traceId = params.get("traceId");
		String ipAndPort = params.get("ipAndPort");
		// The permission string is only probed later with contains, for
		// "threadAnalyse-terminateRequest" (RPC stop link) and "threadAnalyse-killSqlMethod" (SQL
		// stop link).
		String userPermission = EyeAuther.getUserPermission(userName);
		String ip = null;
		if (ipAndPort != null){
			ip = ipAndPort.split(":")[0];
		}
		List<ThreadDumpInfo> threadDumpInfoList = getAllRemoteThreadDumpInfo(ip, traceId, ipAndPort, exchange);
		String remoteData = "";
		if (threadDumpInfoList != null && !threadDumpInfoList.isEmpty()) {
			remoteData = createRemoteThreadDumpHtml(userPermission, threadDumpInfoList);
		}
		// A failure while writing the body is only logged, so handle0 itself does not throw for
		// it.
		try {
			sendResponse(exchange, remoteData);
		} catch (IOException e) {
			logger.error("send response is failed.", e);
		}
	}

	/**
	 * Headers must be set before sendResponseHeaders, which fixes them and declares the exact
	 * UTF-8 byte length; the status sent is 202 (HTTP_ACCEPTED), and closing the exchange finishes
	 * the response.
	 */
	private void sendResponse(HttpExchange exchange, String data) throws IOException {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);

		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		exchange.close();
	}

	/**
	 * Emits, for every hop in chain order, an arrow block followed by a 900px block holding the
	 * thread name (plus an optional stop link), the statistics, the memory-span and the stack
	 * sections.
	 */
	private String createRemoteThreadDumpHtml(String userPermission, List<ThreadDumpInfo> threadDumpInfoList) {
		StringBuilder content = new StringBuilder();

		// Prepended before every hop, including the first, so the output starts with an arrow.
		String spanContent = "<div style=\"display: inline-block; margin-right: 10px; margin-left: 10px; margin-top: 300px;\">==></div>";
		for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
			String showThreadName = threadDumpInfo.getShowThreadName();
			String traceId = threadDumpInfo.getTraceId();
			// 对于运行时间超过阈值的RPC线程，在线程名后面增加手动停止按钮。
			if (StringUtils.isNotEmpty(traceId) && threadDumpInfo.isSupportTerminationSql() && StringUtils.isNotEmpty(threadDumpInfo.getDuration()) && Long.parseLong(threadDumpInfo.getDuration()) >= threadDumpInfo.getAfterTimeShow() * 1000L && StringUtils.isNotEmpty(userPermission) && userPermission.contains("threadAnalyse-terminateRequest") && threadDumpInfo.getShowThreadName().startsWith("RpcRequest")) {
				long threadId = threadDumpInfo.getThreadId();
				String threadName = threadDumpInfo.getThreadName();
				String ip = threadDumpInfo.getIp();
				String monitorPort = threadDumpInfo.getMonitorPort();
				// The first UUID segment (8 hex characters) serves as a per-link element id.
				String btnId = UUID.randomUUID().toString().split("-")[0];
				// The summary is JavaScript-escaped and then HTML-escaped because it ends up as a
				// quoted JavaScript string inside an HTML attribute.
				String threadContent = StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript("Terminated appName: " + threadDumpInfo.getAppName() + ",formId: " + threadDumpInfo.getFormId() + ",action: " + threadDumpInfo.getAction() + ",tenantId: " + threadDumpInfo.getTenantId() + ",userName: " + threadDumpInfo.getUserName() + ",startup Time: " + threadDumpInfo.getStartTime() + ",clientUrl: " + threadDumpInfo.getClientUrl()));
				// stopRpcMethod receives, in this order: prompt text, cluster name, thread name,
				// thread id, trace id, ip, monitor port, summary and duration; the page script
				// must accept the same order.
				String rpcContent = new StringBuilder().append(" <a class=\"review\" id=").append(btnId).append(" href=\"javascript:void(0);\"")
						.append(" onclick=\"stopRpcMethod('").append(LangRes.get("ThreadDumpHandler_18", "StopRpcMethodConfirmationPrompt", new Object[0])).append("', '")
						.append(Instance.getClusterName()).append("', '").append(threadName).append("', '").append(threadId).append("', '").append(traceId).append("', '")
						.append(ip).append("', '").append(monitorPort).append("', '").append(threadContent).append("', '").append(threadDumpInfo.getDuration()).append("')\"")
						.append(" style=\"color: #ff0000;\" > ( ").append(LangRes.get("ThreadDumpHandler_16", "StopRpcMethod", new Object[0])).append(" ) </a>").toString();
				showThreadName += rpcContent;
			}


			content.append(spanContent)
					.append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
					.append("<div class=\"line1\">").append(showThreadName)
					.append("</div>")
					.append(getFormatThreadStatisticInfo(threadDumpInfo))// 线程统计信息
					.append(getFormatMemSpanInfo(userPermission, threadDumpInfo)) // 内存追踪信息
					.append(getFormatStackTrace(threadDumpInfo))
					.append("</div>");
		}
		return content.toString();
	}

	/**
	 * Always produces the "Thread Information" header with IP, app name and thread id; the
	 * start-time block, and within it the statistics section, appear only when a start time is
	 * present.
	 */
	private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
		String info = "<div class=\"line2\">&nbsp;&nbsp;[" + LangRes.get("NewThreadDumpHandler_10", "Thread Information", new Object[0]) + "]</div>"; // 线程信息
		String content = "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_9", "Instance IP", new Object[0]) + ": "
				+ threadDumpInfo.getIp() + ",&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_8", "Microservices", new Object[0]) + ": "
				+ threadDumpInfo.getAppName() + "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+ LangRes.get("NewThreadDumpHandler_51", "Thread ID", new Object[0])
				+ ": " + threadDumpInfo.getThreadId() + "</div>";

		// Optional request fields (URL, user, tenant, form, action) are each shown only when
		// non-empty and pass through cleanXss; start time and duration are inserted as they come.
		if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
			content += "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("ThreadDumpHandler_1", "Startup Time", new Object[0]) + ": "
					+ threadDumpInfo.getStartTime() + ",&nbsp;&nbsp;" + LangRes.get("ThreadDumpHandler_2", "Already Running", new Object[0]) + ": "
					+ NewThreadDumpHandler.convertMillisToTimeFormat(threadDumpInfo.getDuration()) + (StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + cleanXss(threadDumpInfo.getClientUrl()))
					+ (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: " + cleanXss(threadDumpInfo.getUserName()))
					+ (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: " + cleanXss(threadDumpInfo.getTenantId()))
					+ (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + cleanXss(threadDumpInfo.getFormId()))
					+ (StringUtils.isEmpty(threadDumpInfo.getAction()) ? "" : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + cleanXss(threadDumpInfo.getAction()))
					+ "</div>" + (threadDumpInfo.getThreadTraceStatList() == null || threadDumpInfo.getThreadTraceStatList().size() == 0 ? ""
					: "<div class=\"line2\">&nbsp;&nbsp;[" + LangRes.get("ThreadDumpHandler_5", "Thread Statistics", new Object[0]) + "]</div>" + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList()));
		}

		info += content;
		return info;
	}

	/**
	 * Replaces quote, angle bracket and slash characters with HTML entities through replaceAll;
	 * none of these characters is special in a regex, and null or empty input is returned
	 * unchanged.
	 */
	private String cleanXss(String message) {
		if (!StringUtils.isEmpty(message)) {
			message = message.replaceAll("'", "&#39;");
			message = message.replaceAll("<", "&lt;");
			message = message.replaceAll(">", "&gt;");
			message = message.replaceAll("\"", "&quot;");
			message = message.replaceAll("'", "&#x27;");
			message = message.replaceAll("/", "&#x2f;");
		}
		return message;
	}

	/**
	 * One line per statistic: type, execution count, and total and average durations formatted
	 * from their millisecond values, followed on a new line by the custom extension text appended
	 * as is.
	 */
	private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
		StringBuilder content = new StringBuilder();
		for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
			content
					.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
					.append(threadTraceStat.getType()).append(": ")

					.append(LangRes.get("NewThreadDumpHandler_1", "Number of Executions", new Object[0])).append(": ").append(threadTraceStat.getExecCount())
					.append(",&nbsp;&nbsp;")
					.append(LangRes.get("NewThreadDumpHandler_2", "Total Time", new Object[0])).append(": ").append(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getTotalDuration())))
					.append(",&nbsp;&nbsp;")

					.append(LangRes.get("NewThreadDumpHandler_3", "Average Time", new Object[0])).append(": ").append(NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getAvgDuration())))
					.append("<br>")
					.append(threadTraceStat.getCustomExtendStatictics())
					.append("</div>");
		}

		return content.toString();
	}

	/**
	 * Returns nothing when the thread has no memory spans; otherwise each span gets a "Current
	 * Method" header, start time, elapsed time and the executing method, shown in one of three
	 * forms, then its details.
	 */
	private String getFormatMemSpanInfo(String userPermission, ThreadDumpInfo threadDumpInfo) {
		List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
		if (memSpanInfoList.isEmpty()) {
			return "";
		}

		// 用于对运行时间超过阈值的SQL进行终止。
		long threadId = threadDumpInfo.getThreadId();
		String threadName = threadDumpInfo.getThreadName();
		String traceId = threadDumpInfo.getTraceId();
		String ip = threadDumpInfo.getIp();
		String monitorPort = threadDumpInfo.getMonitorPort();

		StringBuilder content = new StringBuilder();
		for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
			String btnId = UUID.randomUUID().toString().split("-")[0];
			content.append("<div class=\"line2\">&nbsp;&nbsp;[")
					.append(LangRes.get("ThreadDumpHandler_7", "Current Method", new Object[0])).append("]</div> ")
					.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
					.append(LangRes.get("ThreadDumpHandler_8", "Start Time", new Object[0])).append(": ").append(memSpanInfo.getMethodStartTime())
					.append(",&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_9", "Executed", new Object[0])).append(": ")
					.append(NewThreadDumpHandler.convertMillisToTimeFormat(memSpanInfo.getMethodDuration())).append("</div>")

					.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
					.append(LangRes.get("ThreadDumpHandler_11", " Executing Method", new Object[0])).append(": ");

			// A method text containing "[" is shown only up to the first bracket, e.g.
			// "query[select ...]" shows "query", with a View link whose modal holds the full text;
			// openModal must find the modal through the ids btnId-modal and btnId-span.
			if (memSpanInfo.getExecuteMethod().contains("[")) {
				content
						.append(memSpanInfo.getExecuteMethod(), 0, memSpanInfo.getExecuteMethod().indexOf("["))
						.append("<a id=").append(btnId).append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">&nbsp;&nbsp;(").append(LangRes.get("ThreadDumpHandler_13", "View", new Object[0])).append(")&nbsp;&nbsp;</a>")
						.append("<div id=").append(btnId).append("-modal").append(" class=\"modal\"><div class=\"modal-content\"><span id=").append(btnId).append("-span class=\"close\">&times;</span><div>")
						.append(LangRes.get("ThreadDumpHandler_11", "Executing Method", new Object[0])).append("</div><div>").append(NewThreadDumpHandler.replaceLinkIpPort(memSpanInfo.getExecuteMethod()))
						.append("</div></div>")
						.append("</div>")
						.append("</div>");
			} else if (StringUtils.isNotEmpty(traceId) && threadDumpInfo.isSupportTerminationSql() && StringUtils.isNotEmpty(threadDumpInfo.getDuration()) && Long.parseLong(threadDumpInfo.getDuration()) >= threadDumpInfo.getAfterTimeShow() * 1000L && StringUtils.isNotEmpty(userPermission) && userPermission.contains("threadAnalyse-killSqlMethod") && memSpanInfo.getExecuteMethod().contains("jdbc")) {
				// 对于运行时间超过阈值的SQL，在SQL后面增加手动停止按钮。
				String escapedSql = StringEscapeUtils.escapeJavaScript(String.valueOf(memSpanInfo.getDetails().get(0).getValue()).replace("\"", "'"));

				// Same threshold and trace checks as the RPC link, but gated on
				// "threadAnalyse-killSqlMethod" and "jdbc" in the method text; the SQL shown to
				// stopSqlMethod is the first detail's value with double quotes turned into single
				// quotes, then JavaScript-escaped.
				content.append(memSpanInfo.getExecuteMethod())
						.append(" <a id=").append(btnId).append(" href=\"javascript:void(0);\"")
						.append(" onclick=\"stopSqlMethod('").append(LangRes.get("ThreadDumpHandler_17", "stopSqlMethodConfirmationPrompt", new Object[0])).append("', '")
						.append(Instance.getClusterName()).append("', '").append(threadName).append("', '").append(threadId).append("', '").append(traceId).append("', '")
						.append(ip).append("', '").append(monitorPort).append("', '").append(escapedSql).append("', '").append(memSpanInfo.getMethodDuration()).append("')\"")
						.append(" style=\"color: #ff0000;\"> ( ").append(LangRes.get("ThreadDumpHandler_15", "StopMethod", new Object[0])).append(" ) </a>");
			} else {
				// Any other method text is shown unchanged.
				content.append(memSpanInfo.getExecuteMethod()).append("</div>");
			}

			// Every detail except the "service" entry is listed as [key]: value, with the value
			// passed through replaceLinkIpPort.
			List<KeyValueEntity> details = memSpanInfo.getDetails();
			if (details.size() != 0) {
				for (KeyValueEntity detail : details) {
					if (!"service".equals(detail.getKey())) {
						content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
								.append("[")
								.append(detail.getKey())
								.append("]: ")
								.append(NewThreadDumpHandler.replaceLinkIpPort(detail.getValue().toString()))
								.append("</div>");
					}
				}
			}
		}

		return content.toString();
	}

	/**
	 * Lists every frame prefixed with "at". After the 20th frame a hidden div is opened, so later
	 * frames are collapsed behind an Expand link: with 25 frames, 20 show and 5 hide. With exactly
	 * 20 frames, the hidden div is empty but the link still appears.
	 */
	private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
		List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
		if (stackTraceList.isEmpty()) {
			return "";
		}

		StringBuilder formatStackTrace = new StringBuilder();
		formatStackTrace.append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("ThreadDumpHandler_12", "Thread Stack", new Object[0])).append("]</div>");
		int line = 20;
		// The same id is used for hide-<id> and more-<id>, which lets showMore pair the link with
		// the block it reveals.
		String divId = UUID.randomUUID().toString().split("-")[0];
		for (String stackTrace : stackTraceList) {
			formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ")
					.append(stackTrace)
					.append("</div>");
			// 堆栈超过20行就折叠。
			line--;
			if (line == 0) {
				formatStackTrace.append("<div id=hide-").append(divId).append(" name='hide' style=\"display: none\">");
			}
		}

		// Reached only if the counter hit zero, i.e. at least 20 frames; this closes the hidden
		// div opened in the loop and adds the Expand link.
		if (line <= 0) {
			formatStackTrace.append("</div>&nbsp;&nbsp;<a class=\"review\" href=\"javascript:void(0);\"").append(" style=\"font-size:14px;\" onclick=\"showMore(this.id)\" id=more-").append(divId).append(" name='more'>").append(LangRes.get("ThreadDumpHandler_14", "Expand", new Object[0])).append("</a><br>");
		}

		return formatStackTrace.toString();
	}

	/**
	 * Returns null when the first hop yields nothing; otherwise a list starting with that hop and
	 * extended one remote address at a time, using the same trace id throughout.
	 */
	private List<ThreadDumpInfo> getAllRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort, HttpExchange exchange) {
		ThreadDumpInfo headRemoteThread = getRemoteThreadDumpInfo(ip, traceId, ipAndPort, exchange);
		if (headRemoteThread == null){
			return null;
		}
		List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>(3);
		threadDumpInfoList.add(headRemoteThread);

		ThreadDumpInfo tempRemoteThread = headRemoteThread;
		Set<String> visited = new HashSet<>();
		// Seeding the set with the starting address ends the walk on a cycle: for A→B→A, A and B
		// are fetched and the repeated A stops it.
		visited.add(ipAndPort);

		while (true){
			if (tempRemoteThread == null || tempRemoteThread.getRemoteIPAndPort() == null){
				break;
			}
			String tempIpAndPort = tempRemoteThread.getRemoteIPAndPort();
			if (!visited.add(tempIpAndPort)) {
				break;
			}
			String tempIp = tempIpAndPort.split(":")[0];
			ThreadDumpInfo nextRemoteThread = getRemoteThreadDumpInfo(tempIp, traceId, tempIpAndPort, exchange);
			if (nextRemoteThread != null) {
				threadDumpInfoList.add(nextRemoteThread);
			}
			// A failed fetch leaves this null, which ends the loop at the next check.
			tempRemoteThread = nextRemoteThread;
		}

		return threadDumpInfoList;
	}

	/**
	 * Builds one proxy URL per cluster node matching the host, or returns null when none match.
	 * ip, traceId and key are URL-encoded, while appname is inserted raw. The thread name is fixed
	 * to RpcRequest, and the language parameter is added only when a locale was found.
	 */
	private List<String> getRemoteThreadInfoUrl(String ip, String traceId, String ipAndPort, HttpExchange exchange) {
		String remoteThreadInfoUrl = null;
		List<NodeInfo> nodeInfoList = getRemoteNodeInfo(ip);
		if (nodeInfoList.isEmpty()) {
			return null;
		}

		List<String> remoteThreadInfoUrlList = new ArrayList<>(3);
		Locale locale = LangUtil.tryGetLocal(exchange);
		for (NodeInfo nodeInfo : nodeInfoList) {
			remoteThreadInfoUrl = new StringBuilder()
					.append(nodeInfo.getMonitorUrl(false))
					.append("/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&ip=").append(encodeParam(ip)).append("&appname=").append(nodeInfo.getAppName())
					.append("&threadname=").append("RpcRequest").append("&traceId=").append(encodeParam(traceId))
					.append("&key=").append(encodeParam(ipAndPort))
					.append(locale == null ? "" :"&monitor_language=" + locale.toString())
					.toString();
			remoteThreadInfoUrlList.add(remoteThreadInfoUrl);
		}
		return remoteThreadInfoUrlList;
	}

	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Keeps each registered node whose IP appears within the requested ip string; any exception
	 * while reading or parsing stops the scan and returns the nodes collected so far.
	 */
	private static List<NodeInfo> getRemoteNodeInfo(String ip) {
		List<NodeInfo> nodeInfoList = new ArrayList<>(3);
		try {
			Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
			for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
				String value = entry.getValue();
				// 节点信息反序列化
				NodeInfo nodeInfo = JSONUtils.cast(value, NodeInfo.class, true);
				if (nodeInfo != null && ip.contains(nodeInfo.getIp())) {
					nodeInfoList.add(nodeInfo);
				}
			}
		} catch (Exception e) {
			return nodeInfoList;
		}
		return nodeInfoList;
	}

	/**
	 * Tries the node URLs in order and stops at the first that yields a non-empty dump list.
	 * Because the try wraps the loop, an exception skips the remaining URLs and the last parsed
	 * result is used. Only the first thread of the chosen list is returned, or null.
	 */
	private ThreadDumpInfo getRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort, HttpExchange exchange) {
		List<String> remoteThreadInfoUrlList = getRemoteThreadInfoUrl(ip, traceId, ipAndPort, exchange);
		if (remoteThreadInfoUrlList == null || remoteThreadInfoUrlList.isEmpty()) {
			return null;
		}
		AllThreadDumpInfo allThreadDumpInfo = null;
		try {
			for (String remoteThreadInfoUrl : remoteThreadInfoUrlList) {
				String remoteThreadInfoJson = getThreadDumpInfoJsonFromUrl(remoteThreadInfoUrl);
				allThreadDumpInfo = castJsonToAllThreadDumpInfo(remoteThreadInfoJson);
				if (allThreadDumpInfo != null && !allThreadDumpInfo.getThreadDumpInfoList().isEmpty()) {
					break;
				}
			}
		} catch (Exception e) {
			logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
		}

		return allThreadDumpInfo != null && !allThreadDumpInfo.getThreadDumpInfoList().isEmpty() ? allThreadDumpInfo.getThreadDumpInfoList().get(0) : null;
	}

	/**
	 * Sends the proxy header with a 5 s connect timeout and the configured read timeout, and wraps
	 * any failure in a plain Exception for the caller's catch.
	 */
	private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
		Map<String, String> proxyHeader = new HashMap<>();
		proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
		try {
			return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, readtimeout * 1000);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Null input gives null; a parse failure is logged and rethrown wrapped, which ends the URL
	 * loop in getRemoteThreadDumpInfo.
	 */
	private AllThreadDumpInfo castJsonToAllThreadDumpInfo(String allThreadDumpInfoJSON) throws Exception {
		AllThreadDumpInfo allThreadDumpInfo = null;
		if (allThreadDumpInfoJSON != null) {
			try {
				allThreadDumpInfo = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
			} catch (IOException e) {
				logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
				throw new Exception(e);
			}
		}

		return allThreadDumpInfo;
	}

}
