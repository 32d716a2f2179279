/*
 * Sends a GET by passing every argument unchanged to EyeHttpClients.get, so the timeouts, headers
 * and null-body result work the same way.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP GET（节点间代理调用）
 */
public class HttpClients {

    public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        return EyeHttpClients.get(url, headers, connectTimeout, readTimeout);
    }
}
