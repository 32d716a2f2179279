// Stand-in for the platform's kd.bos.govern.eventdata.reporter.EventDataReporter: reports a governance event (written to the log as JSON).
package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.EventData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class EventDataReporter {

    private static final Log log = LogFactory.getLog(EventDataReporter.class);

    public static void report(EventData eventData) {
        try {
            log.info("eventdata " + JSONUtils.toString(eventData));
        } catch (Exception e) {
            log.warn("eventdata not reported", e);
        }
    }
}
