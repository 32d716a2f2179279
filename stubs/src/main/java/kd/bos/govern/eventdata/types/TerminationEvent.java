// Stand-in for the platform's kd.bos.govern.eventdata.types.TerminationEvent: the "termination" events and their sub-types.
package kd.bos.govern.eventdata.types;

import java.util.Arrays;

import kd.bos.govern.eventdata.EventType;

public class TerminationEvent extends EventType {

    private static final TerminationEvent INSTANCE = new TerminationEvent();

    private TerminationEvent() {
        super("TerminationEvent", "终止事件", null,
                Arrays.asList(WebManualTimeoutEvent.getInstance(), SqlManualTimeoutEvent.getInstance()));
    }

    public static TerminationEvent getInstance() {
        return INSTANCE;
    }

    public static class WebManualTimeoutEvent extends EventType {
        private static final WebManualTimeoutEvent INSTANCE = new WebManualTimeoutEvent();

        private WebManualTimeoutEvent() {
            super("WebManualTimeoutEvent", "手动终止请求", "TerminationEvent", null);
        }

        public static WebManualTimeoutEvent getInstance() {
            return INSTANCE;
        }
    }

    public static class SqlManualTimeoutEvent extends EventType {
        private static final SqlManualTimeoutEvent INSTANCE = new SqlManualTimeoutEvent();

        private SqlManualTimeoutEvent() {
            super("SqlManualTimeoutEvent", "手动终止SQL", "TerminationEvent", null);
        }

        public static SqlManualTimeoutEvent getInstance() {
            return INSTANCE;
        }
    }
}
