// Stand-in for the platform's kd.bos.instance.Instance: this node (cluster, app, instance id, ip, monitor port) from system properties.
package kd.bos.instance;

import kd.bos.util.NetAddressUtils;

public class Instance {

    /** the monitor HTTP server's port (MonitorHttpServer binds it); default 9998 */
    private static final String MONITOR_PORT_KEY = "MONITOR_HTTP_PORT";

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getAppName() {
        return System.getProperty("appName", "bos-eye");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", getAppName() + "-" + getIp() + "-" + getMonitorPort());
    }

    public static String getIp() {
        return NetAddressUtils.getLocalIpAddress();
    }

    public static String getMonitorPort() {
        return System.getProperty(MONITOR_PORT_KEY, "9998");
    }

    /** apps deployed as separate services (not one all-in-one node) */
    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    /** the monitor has paused this node's service */
    public static boolean isPausedServiceByMonitor() {
        return Boolean.getBoolean("monitor.service.paused");
    }
}
