// Stand-in for the platform's kd.bos.util.HttpClientUtils: JSON POST on Apache HttpClient.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(JSONUtils.toString(body), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse rsp = client.execute(post)) {
            return rsp.getEntity() == null ? null : EntityUtils.toString(rsp.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
