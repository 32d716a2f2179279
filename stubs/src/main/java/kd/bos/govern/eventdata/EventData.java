// Stand-in for the platform's kd.bos.govern.eventdata.EventData: one governance event (type, description, trace, user, node, time).
package kd.bos.govern.eventdata;

import kd.bos.instance.Instance;

public class EventData {
    private final String eventType;
    private final String parentType;
    private final String desc;
    private final long time = System.currentTimeMillis();
    private final String appName = Instance.getAppName();
    private final String instanceId = Instance.getInstanceId();
    private String traceId;
    private String userName;

    public EventData(EventType eventType, String desc) {
        this.eventType = eventType.getName();
        this.parentType = eventType.getParentName();
        this.desc = desc;
    }

    public EventData setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public EventData setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    public String getParentType() {
        return parentType;
    }

    public String getDesc() {
        return desc;
    }

    public long getTime() {
        return time;
    }

    public String getAppName() {
        return appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserName() {
        return userName;
    }
}
