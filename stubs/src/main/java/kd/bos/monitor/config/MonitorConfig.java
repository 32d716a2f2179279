// Stand-in for the platform's kd.bos.monitor.config.MonitorConfig: this node's monitor address, from kd.bos.instance.Instance.
package kd.bos.monitor.config;

import kd.bos.instance.Instance;

public class MonitorConfig {

    public static String getMonitorIp() {
        return Instance.getIp();
    }

    public static String getMonitorPort() {
        return Instance.getMonitorPort();
    }
}
