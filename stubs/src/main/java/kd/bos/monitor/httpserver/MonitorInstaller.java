// Stand-in for the platform's kd.bos.monitor.httpserver.MonitorInstaller: holds the Jolokia handler the platform may have built (none here, so EyeInstaller builds its own).
package kd.bos.monitor.httpserver;

import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

public class MonitorInstaller {

    public static JolokiaHttpHandler jolokiaHttpHandler;
}
