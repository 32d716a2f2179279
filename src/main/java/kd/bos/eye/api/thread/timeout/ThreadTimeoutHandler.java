/*
 * Accepts a posted ThreadTimeoutInfo and stops the described thread, either on this node or by
 * forwarding the request to the node whose ip it names. The operation log and termination event
 * are written once, on the node that first receives the request, and the recordOplog flag is
 * cleared before forwarding so the target does not write them again. Local termination is chosen
 * by type and handed to ThreadTimeoutManager. Every outcome is returned as JSON: code 0 with msg
 * success, or code -1 with the exception message.
 */
package kd.bos.eye.api.thread.timeout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.context.RequestContext;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 终止线程-接口
 */
public class ThreadTimeoutHandler extends AbstractHttpHandler {

    private final static String PROXY_PROTOCOL = "http://";

    private final static String REMOTE_THREAD_TIMEOUT_URL = "/monitor/eye/threadTimeoutHandler";

    private final static OpLogger OPLOGGER = OpLogManager.getLogger();

    private final static Log log = LogFactory.getLog(ThreadTimeoutHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map response = new HashMap<>();
        try {
            ThreadTimeoutInfo threadTimeoutInfo = ExchangeVueUtils.parseJsonFromPost(exchange,
                    ThreadTimeoutInfo.class);
            // A forwarded request already carries the initiating trace id, so the monitor context
            // is reset to it. A fresh request adopts the current trace id instead, which then
            // travels in the event report and in any forwarded payload.
            if (StringUtils.isNotEmpty(threadTimeoutInfo.getTerminateTraceId())) {
                resetMonitorRequestContext(threadTimeoutInfo.getTerminateTraceId());
            } else {
                threadTimeoutInfo.setTerminateTraceId(RequestContext.get().getTraceId());
            }
            // The positional %1$s to %4$s placeholders take the ip, thread name, duration and
            // method in that order. The text feeds both the event report and the local success
            // log.
            String description = Resources.get("bos-eye", "ThreadTimeoutHandler_1",
                    "超时服务ip为：%1$s ,线程名为：%2$s ,已执行: %3$s ms,执行方法为: %4$s ",
                    new Object[]{threadTimeoutInfo.getIp(), threadTimeoutInfo.getThreadName(),
                            threadTimeoutInfo.getDuration(), threadTimeoutInfo.getMethod()});
            if (threadTimeoutInfo.isRecordOplog()) {
                OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("ThreadTimeoutHandler_0", "手动终止线程操作接口"),
                        LangRes.get("ThreadTimeoutHandler_2", "被终止服务ip为：{0} ,线程名为：{1} ,已执行: {2} ms,执行详细为: {3}",
                                threadTimeoutInfo.getIp(), threadTimeoutInfo.getThreadName(),
                                threadTimeoutInfo.getDuration(), threadTimeoutInfo.getMethod()));
                // 记录事件日志
                Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
                // The user name comes from the session stored under the request's token and is
                // null when no session is found.
                EventDataReporter.report(new EventData(TerminationEvent.WebManualTimeoutEvent.getInstance(), description)
                        .setTraceId(threadTimeoutInfo.getTerminateTraceId())
                        .setUserName(userInfo != null ? userInfo.get("user") : null));
                // Cleared after logging so the payload serialized in remoteTimeoutHandle carries
                // false and the target node skips this block.
                threadTimeoutInfo.setRecordOplog(false);
            }
            // A null ip never equals the monitor ip, so it falls to the remote branch.
            if (MonitorConfig.getMonitorIp().equals(threadTimeoutInfo.getIp())) {
                terminateHandle(threadTimeoutInfo);
                log.info("终止线程操作成功: " + description);
            } else {
                log.info("终止线程操作-当前节点发起远程调用服务ip {} 进行终止线程操作", threadTimeoutInfo.getIp());
                remoteTimeoutHandle(threadTimeoutInfo);
            }
            response.put("code", 0);
            response.put("msg", "success");
        } catch (Exception e) {
            log.error(e);
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
        String responseJson = JSONUtils.toString(response);
        writeJson(responseJson, exchange);
    }

    private void terminateHandle(ThreadTimeoutInfo threadTimeoutInfo) {
        // Switching on a null type throws NullPointerException. Only "sql" goes to SQL
        // cancellation; "http", "rpc" and any other value terminate the whole request.
        switch (threadTimeoutInfo.getType()) {
            case "sql":
                terminateSql(threadTimeoutInfo);
                break;
            case "http":
            case "rpc":
            default:
                terminateRequest(threadTimeoutInfo);
                break;
        }
    }

    /**
     * sql终止操作
     *
     * @param threadTimeoutInfo
     */
    private void terminateSql(ThreadTimeoutInfo threadTimeoutInfo) {
        ThreadTimeoutManager.terminateSql(TerminationEvent.SqlManualTimeoutEvent.getInstance(),
                threadTimeoutInfo.getTraceId(), threadTimeoutInfo.getThreadId(), threadTimeoutInfo.getThreadName());
    }

    /**
     * 请求终止操作
     *
     * @param threadTimeoutInfo
     */
    private void terminateRequest(ThreadTimeoutInfo threadTimeoutInfo) {
        ThreadTimeoutManager.terminateRequest(TerminationEvent.WebManualTimeoutEvent.getInstance(),
                threadTimeoutInfo.getTraceId(), threadTimeoutInfo.getThreadId(), threadTimeoutInfo.getThreadName());
    }

    /**
     * 远程服务调用-执行超时操作-终止线程操作
     *
     * @param threadTimeoutInfo 超时线程信息
     * @throws IOException 抛出IO异常
     */
    private void remoteTimeoutHandle(ThreadTimeoutInfo threadTimeoutInfo) throws IOException {
        // 获得目标服务ip
        String ip = threadTimeoutInfo.getIp();
        // An ip with no registered service node fails the call rather than guessing a port.
        ServiceInfo serviceInfo = ServiceInfoFactory.get().getServiceInfoByIp(ip);
        if (serviceInfo == null) {
            throw new IOException("终止线程操作-未找到服务ip " + ip + " 对应的服务节点");
        }
        // 生成postUrl
        String remoteUrl = PROXY_PROTOCOL + ip + ":" + serviceInfo.getMonitorPort() + REMOTE_THREAD_TIMEOUT_URL;
        // 生成proxyHeaders
        HashMap<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        String param = JSONUtils.toString(threadTimeoutInfo);
        // 远程调用目标服务
        String jsonResult = EyeHttpClients.postjson(remoteUrl, proxyHeader, param, 5000, 10000);
        JSONObject jsonObject = JSON.parseObject(jsonResult);
        // The code is compared as text, so a numeric 0 and the string "0" both pass. A reply
        // without a code reads as "null" and is treated as a failure.
        if (!"0".equals(String.valueOf(jsonObject.get("code")))) {
            log.warn("超时处理-远程调用服务: {} 进行超时处理失败,the reason is : {}", ip, jsonResult);
            throw new IOException("终止线程操作-远程调用服务ip " + ip + " 进行终止线程操作失败: " + jsonResult);
        }
    }

}
