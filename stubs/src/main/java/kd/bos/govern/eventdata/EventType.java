// Stand-in for the platform's kd.bos.govern.eventdata.EventType: a kind of governance event (first-level types have sub-types).
package kd.bos.govern.eventdata;

import java.util.List;

public class EventType {
    private final String name;
    private final String desc;
    private final String parentName;
    private final List<EventType> subTypes;

    protected EventType(String name, String desc, String parentName, List<EventType> subTypes) {
        this.name = name;
        this.desc = desc;
        this.parentName = parentName;
        this.subTypes = subTypes;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getParentName() {
        return parentName;
    }

    public List<EventType> getSubTypes() {
        return subTypes;
    }
}
