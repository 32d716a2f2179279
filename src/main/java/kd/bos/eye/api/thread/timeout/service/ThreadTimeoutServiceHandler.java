/*
 * Serves the remote leg of request termination: the posted trace id is mapped to the thread
 * running an RpcRequest for it. That thread is terminated through ThreadTimeoutManager with the
 * thread's own id and name. The result is written as JSON, code 0 on success or -1 with the
 * exception message.
 */
package kd.bos.eye.api.thread.timeout.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.thread.timeout.ThreadTimeoutInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 终止线程-服务接口
 */
public class ThreadTimeoutServiceHandler extends AbstractHttpHandler {

	private final static Log log = LogFactory.getLog(ThreadTimeoutServiceHandler.class);

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Map response = new HashMap<>();
		try {
			ThreadTimeoutInfo threadTimeoutInfo = ExchangeVueUtils.parseJsonFromPost(exchange,
					ThreadTimeoutInfo.class);
			// When the caller passes its own trace id, the monitor context is reset to it so this
			// node's work is linked to the initiating trace.
			if (StringUtils.isNotEmpty(threadTimeoutInfo.getTerminateTraceId())) {
				resetMonitorRequestContext(threadTimeoutInfo.getTerminateTraceId());
			}
			String traceId = threadTimeoutInfo.getTraceId();
			Thread thread = ThreadTimeoutManager.getThreadByTraceId(traceId, "RpcRequest");
			// A missing thread is reported to the caller through the catch below, giving code -1.
			if (thread == null) {
				log.warn("终止请求操作-通过traceId: {} 未获取到对应的rpc执行线程", traceId);
				throw new KDException(BosErrorCode.bOS,
						new Object[] { "终止请求操作-通过traceId: " + traceId + " 未获取到对应的rpc执行线程" });
			}
			ThreadTimeoutManager.terminateRequest(TerminationEvent.WebManualTimeoutEvent.getInstance(), traceId,
				thread.getId(), thread.getName());
			response.put("code", 0);
			response.put("msg", "success");
		} catch(Exception e) {
            log.error(e);
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
		String responseJson = JSONUtils.toString(response);
		writeJson(responseJson, exchange);
	}




}
