// Stand-in for the platform's kd.bos.govern.GovernConfigs: the governance switches, read from the system properties gov.*.enable.
package kd.bos.govern;

public class GovernConfigs {

    public static boolean getApicallEnable() {
        return Boolean.getBoolean("gov.apicall.enable");
    }

    public static boolean getTopologyEnable() {
        return Boolean.getBoolean("gov.topology.enable");
    }

    public static boolean getTraceEnable() {
        return Boolean.getBoolean("gov.trace.enable");
    }

    public static boolean getBreakerEnable() {
        return Boolean.getBoolean("gov.breaker.enable");
    }
}
