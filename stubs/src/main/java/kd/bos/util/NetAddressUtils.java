// Stand-in for the platform's kd.bos.util.NetAddressUtils: this machine's address (setting "localip", else the host's own) and free-port probing.
package kd.bos.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class NetAddressUtils {

    public static String getLocalIpAddress() {
        String ip = System.getProperty("localip");
        if (ip != null && !ip.isEmpty()) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    /** the first port from 'from' upwards that can be bound */
    public static int getAvailablePort(int from) {
        for (int port = from; port < 65536; port++) {
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // in use, try the next one
            }
        }
        throw new IllegalStateException("no free port from " + from);
    }
}
