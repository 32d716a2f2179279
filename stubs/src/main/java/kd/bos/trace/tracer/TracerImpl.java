// Stand-in for the platform's kd.bos.trace.tracer.TracerImpl: the open spans of a thread. No platform tracer runs in the eye, so a thread has none.
package kd.bos.trace.tracer;

import java.util.Map;

import kd.bos.trace.core.MemSpan;

public class TracerImpl {

    /** open span -> its start time (ms); null when the thread has no open span */
    public static Map<MemSpan, Long> getInstrumentMap(Thread thread) {
        return null;
    }
}
