// Stand-in for the platform's kd.bos.config.client.util.JSONUtils: the config client's JSON reader (the kd.bos.util.JSONUtils one).
package kd.bos.config.client.util;

import java.io.IOException;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        return kd.bos.util.JSONUtils.cast(json, clazz, ignoreUnknown);
    }
}
