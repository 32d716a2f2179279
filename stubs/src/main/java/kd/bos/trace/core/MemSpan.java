// Stand-in for the platform's kd.bos.trace.core.MemSpan: an open span of the platform tracer.
package kd.bos.trace.core;

import java.util.Map;

public interface MemSpan {

    String getType();

    String getName();

    Map<String, String> tags();
}
