// Stand-in for the platform's kd.bos.govern.eventdata.EventTypeManager: the first-level event types.
package kd.bos.govern.eventdata;

import java.util.Collections;
import java.util.List;

import kd.bos.govern.eventdata.types.TerminationEvent;

public class EventTypeManager {

    public static List<EventType> getAllFirstEventType() {
        return Collections.singletonList(TerminationEvent.getInstance());
    }
}
