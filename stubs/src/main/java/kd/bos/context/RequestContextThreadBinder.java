// Stand-in for the platform's kd.bos.context.RequestContextThreadBinder: binds a RequestContext to the current thread and its trace id to the logging (MDC).
package kd.bos.context;

import org.slf4j.MDC;

public class RequestContextThreadBinder {

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
        // the logging tags each event of the request with its trace id (logtags.traceId)
        MDC.put("traceId", rc.getTraceId());
    }
}
