/*
 * Sends a key/value change to every other registered service instance by calling
 * receiveValueChange over RPC. The calls run on a small shared pool, so the caller does not wait
 * for them.
 */
package kd.bos.eye.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.xdb.endpoint.EndPointValueChangeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndPointValueNotifierHelper {
    private static final Logger log = LoggerFactory.getLogger(EndPointValueNotifierHelper.class);

    private static final ThreadPool pool = ThreadPools.newCachedThreadPool("EndPointValueNotifier-thread", 0, 2);

    public static void endPointFireChange(final String key, final String value) {
        pool.execute(() -> {
            // Binds a request context to the pool thread before any remote call is made.
            getOrCreateRequestContext();
            List<ServiceInfo> serviceInfos = ServiceInfoFactory.get().getServiceList();
            for (ServiceInfo serviceInfo : serviceInfos) {
                try {
                    // Skips the local instance, so only peers receive the change.
                    if (Instance.getInstanceId().equals(serviceInfo.getInstanceId())) {
                        continue;
                    }
                    EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), EndPointValueChangeService.class.getName(),
                            "receiveValueChange", new Object[]{key, value});
                } catch (Exception e) {
                    // A peer that fails is logged and skipped, so the remaining peers still get
                    // the change.
                    log.warn("EyeConfigBroadcastHelper broadCast failed,ip:" + serviceInfo.getIp() + " ,key:" + key + ",value:" + value, e);
                }
            }
        });
    }

    private static void getOrCreateRequestContext() {
        RequestContext requestContext = RequestContext.getOrCreate();
        // An existing trace id is kept; a new one is created only when none is set.
        if (requestContext.getTraceId() == null) {
            String traceId = TraceIdUtil.createTraceIdString();
            requestContext.setTraceId(traceId);
        }
        RequestContextThreadBinder.bind(requestContext);
    }
}
