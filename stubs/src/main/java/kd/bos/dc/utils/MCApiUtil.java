// Stand-in for the platform's kd.bos.dc.utils.MCApiUtil: calls an API of the management centre (MC) over HTTP
// at the setting mc.server.url, sending the params as a JSON body (POST) or a query (GET), and returns the answer's "data".
package kd.bos.dc.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(JSON.toJSONString(body != null ? body : params).getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                JSONObject answer = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return answer.get("data");
            }
        } catch (Exception e) {
            throw new RuntimeException("MC api " + apiPath + " failed: " + e.getMessage(), e);
        }
    }
}
