// Stand-in for the platform's kd.bos.dc.utils.MCApiUtil: calls an API of the management centre (MC) over HTTP
// at the setting mc.server.url, sending the params as a JSON body (POST) or a query (GET), and returns the answer's "data".
package kd.bos.dc.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.eye.util.EyeHttpClients;

public class MCApiUtil {

    public static Object getMCAPIInfo(String apiPath, boolean post, Object body, Map<String, Object> params) {
        String base = System.getProperty("mc.server.url", "http://127.0.0.1:8090");
        try {
            StringBuilder url = new StringBuilder(base).append(apiPath);
            if (!post && params != null && !params.isEmpty()) {
                url.append('?');
                params.forEach((k, v) -> url.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)).append('&'));
            }
            String answer = post ? EyeHttpClients.postjson(url.toString(), null, JSON.toJSONString(body != null ? body : params), 5000, 30000)
                    : EyeHttpClients.get(url.toString(), null, 5000, 30000);
            return JSON.parseObject(answer).get("data");
        } catch (Exception e) {
            throw new RuntimeException("MC api " + apiPath + " failed: " + e.getMessage(), e);
        }
    }
}
