// Stand-in for the platform's kd.bos.govern.eventdata.reporter.EventDataReporter: reports a governance event into the
// governance storage (Elasticsearch index <cluster>-event-yyyy-MM-dd, where the eye's event page reads it).
package kd.bos.govern.eventdata.reporter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.StorageType;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.storage.StorageFactory;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchStorage;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventDataReporter {

    private static final Log log = LogFactory.getLog(EventDataReporter.class);

    public static void report(EventData eventData) {
        Map<String, Object> doc = new HashMap<>(16);
        doc.put("timestamp", eventData.getTime());
        doc.put("type", eventData.getEventType());
        doc.put("parentType", eventData.getParentType());
        doc.put("desc", eventData.getDesc());
        doc.put("appName", eventData.getAppName());
        doc.put("instanceId", eventData.getInstanceId());
        doc.put("ip", Instance.getIp());
        doc.put("traceId", eventData.getTraceId());
        doc.put("userName", eventData.getUserName());
        try {
            ((ElasticsearchStorage) StorageFactory.getStorage(StorageType.ELASTICSEARCH)).save("event", doc);
        } catch (Exception e) {
            log.warn("eventdata not reported", e);
        }
    }
}
