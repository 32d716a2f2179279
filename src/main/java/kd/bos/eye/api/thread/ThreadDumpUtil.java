/*
 * Tells whether a request context carries a trace id. The result is false for a null context or
 * for a null or empty trace id.
 */
package kd.bos.eye.api.thread;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

/**
 * 线程堆栈工具
 */
public class ThreadDumpUtil {

    /**
     * 请求可否终止（带链路traceId的请求才能按traceId终止其请求及SQL）
     */
    public static boolean isSupportTerminationSql(RequestContext requestContext) {
        return requestContext != null && StringUtils.isNotEmpty(requestContext.getTraceId());
    }
}
