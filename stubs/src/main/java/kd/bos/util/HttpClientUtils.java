// Stand-in for the platform's kd.bos.util.HttpClientUtils: JSON POST (the eye's own EyeHttpClients does it).
package kd.bos.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.util.EyeHttpClients;

public class HttpClientUtils {

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        return EyeHttpClients.postjson(url, headers, JSONUtils.toString(body), -1, -1);
    }
}
