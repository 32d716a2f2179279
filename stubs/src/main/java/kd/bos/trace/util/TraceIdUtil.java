// Stand-in for the platform's kd.bos.trace.util.TraceIdUtil: makes a new trace id (16 hex digits).
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

public class TraceIdUtil {

    public static String createTraceIdString() {
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }
}
