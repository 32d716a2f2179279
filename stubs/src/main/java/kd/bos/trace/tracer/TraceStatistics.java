// Stand-in for the platform's kd.bos.trace.tracer.TraceStatistics: per-thread call statistics of the platform tracer.
// No platform tracer runs in the eye, so a thread has none.
package kd.bos.trace.tracer;

import java.util.List;

public class TraceStatistics {

    public static List<ThreadTraceStat> getThreadTraceStatisticInfo(Thread thread) {
        return null;
    }

    public static class ThreadTraceStat {
        private String type;
        private long execCount;
        private long totalDuration;
        private long avgDuration;
        private String customExtendStatictics;

        public String getType() {
            return type;
        }

        public long getExecCount() {
            return execCount;
        }

        public long getTotalDuration() {
            return totalDuration;
        }

        public long getAvgDuration() {
            return avgDuration;
        }

        public String getCustomExtendStatictics() {
            return customExtendStatictics;
        }
    }
}
