// Stand-in for the platform's kd.bos.govern.timeout.ThreadTimeoutService: ends a request / its SQL on this node (the eye's EyeThreadTimeoutService, found by ServiceLoader).
package kd.bos.govern.timeout;

import kd.bos.govern.eventdata.EventType;

public interface ThreadTimeoutService {

    void terminateRequest(EventType eventType, String traceId, long threadId, String threadName);

    void terminateSql(EventType eventType, String traceId, long threadId, String threadName);
}
