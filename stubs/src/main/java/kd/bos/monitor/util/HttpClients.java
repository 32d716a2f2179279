// Stand-in for the platform's kd.bos.monitor.util.HttpClients: HTTP GET between monitor nodes, returns the body (the eye's own EyeHttpClients does it).
package kd.bos.monitor.util;

import java.io.IOException;
import java.util.HashMap;

import kd.bos.eye.util.EyeHttpClients;

public class HttpClients {

    public static String get(String url, HashMap<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        return EyeHttpClients.get(url, headers, connectTimeout, readTimeout);
    }
}
