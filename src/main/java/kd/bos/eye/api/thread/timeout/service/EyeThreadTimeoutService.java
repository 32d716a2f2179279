/*
 * Implements ThreadTimeoutService for request and SQL termination. terminateRequest finds the
 * thread by name, reads the RequestTimeoutContext stored on it under the key "th", reports an
 * event, marks the context as manually timed out and cancels its SQL. When the context names a
 * next server, the trace id is posted to that node's threadTimeoutService path so the termination
 * follows the call there. SQL termination alone goes straight to CancelTaskManager by thread id
 * and trace id.
 */
package kd.bos.eye.api.thread.timeout.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.eye.api.thread.timeout.ThreadTimeoutInfo;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.govern.timeout.ThreadTimeoutService;
import kd.bos.ksql.shell.timeout.CancelTaskManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Eye终止线程实现
 */
public class EyeThreadTimeoutService implements ThreadTimeoutService {
    /**
     * log
     */
    private static final Log log = LogFactory.getLog(EyeThreadTimeoutService.class);

    private static final String PROXY_PROTOCOL = "http://";

    private static final String REMOTE_THREAD_TIMEOUT_SERVICE_URL = "/monitor/eye/threadTimeoutService";

    @Override
    public void terminateRequest(EventType eventType, String traceId, long threadId, String threadName) {
        // 根据threadName拿到被终止线程.
        Thread thread = ThreadTimeoutManager.getThreadByName(threadName);
        // A thread no longer present, or one without a request context, is only logged and
        // skipped.
        if (thread == null) {
            log.warn("终止请求操作-被终止线程 {} 已不存在", threadName);
            return;
        }
        RequestTimeoutContext requestTimeoutContext = ThreadTimeoutManager.getObject(thread, "th",
                RequestTimeoutContext.class);
        if (requestTimeoutContext == null) {
            log.warn("终止请求操作-被终止线程 {} 无请求上下文", threadName);
            return;
        }
        String info = String.format("终止请求操作-开始终止线程 %s 的请求", thread.getName());
        log.info(info);
        // 终止进度报告
        EventDataReporter.report(new EventData(eventType, info));
        requestTimeoutContext.setTimeoutByManually(true);
        // 终止sql
        terminateSql(eventType, traceId, threadId, threadName);
        String nextServerIp = requestTimeoutContext.getNextServerIp();
        // With no next server recorded, termination ends on this node.
        if (StringUtils.isEmpty(nextServerIp)) {
            return;
        }
        remoteTerminateRequest(traceId, nextServerIp);
    }

    @Override
    public void terminateSql(EventType eventType, String traceId, long threadId, String threadName) {
        CancelTaskManager cancelTaskManager = CancelTaskManager.get();
        cancelTaskManager.killCancelTask(threadId, traceId);
    }

    /**
     * 远程终止请求操作
     *
     * @param traceId
     * @param nextServerIp
     */
    private void remoteTerminateRequest(String traceId, String nextServerIp) {
        ServiceInfo serviceInfo = ServiceInfoFactory.get().getServiceInfoByIp(nextServerIp);
        String port;
        // Unlike ThreadTimeoutHandler, an unknown node does not fail the call: this node's own
        // monitor port is used instead.
        if (serviceInfo != null) {
            port = serviceInfo.getMonitorPort();
        } else {
            port = MonitorConfig.getMonitorPort();
        }
        // 生成postUrl
        String remoteUrl = PROXY_PROTOCOL + nextServerIp + ":" + port + REMOTE_THREAD_TIMEOUT_SERVICE_URL;
        // 生成proxyHeaders
        HashMap<String, String> proxyHeader = new HashMap<>(1);
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        // 生成param
        ThreadTimeoutInfo timeoutForm = new ThreadTimeoutInfo();
        timeoutForm.setTraceId(traceId);
        timeoutForm.setTerminateTraceId(RequestContext.get().getTraceId());
        String param;
        String jsonResult = null;
        try {
            param = JSONUtils.toString(timeoutForm);
            log.info("终止线程操作-开始发起远程调用服务ip {} 进行终止线程操作", nextServerIp);
            // 远程调用
            jsonResult = EyeHttpClients.postjson(remoteUrl, proxyHeader, param, 5000, 10000);
        } catch (IOException e) {
            log.warn("终止请求操作: 远程调用服务ip " + nextServerIp + " 进行终止请求调用异常", e);
            // A transport failure is rethrown unchecked to the caller of terminateRequest, whereas
            // a non-zero code below is only logged.
            throw new RuntimeException(e);
        }
        JSONObject jsonObject = JSON.parseObject(jsonResult);
        // Text comparison accepts a numeric or string 0. Anything else, including a missing code,
        // is logged as a failure.
        if (!"0".equals(String.valueOf(jsonObject.get("code")))) {
            log.warn("终止请求操作: 远程调用服务ip {} 进行终止请求调用失败,the reason is : {}", nextServerIp, jsonResult);
        }
    }

}
