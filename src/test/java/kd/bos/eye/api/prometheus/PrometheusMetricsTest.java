package kd.bos.eye.api.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeTestBase;

/**
 * /eye/prometheusmetrics: this node's Dropwizard registry as Prometheus text, behind Basic auth.
 */
public class PrometheusMetricsTest extends EyeTestBase {

    public static String scrape(String path, String user, String secret) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path));
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> rsp = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, rsp.statusCode());
        return rsp.body();
    }

    @Test
    void scrapeAnswersTheRegistryAsPrometheusText() throws Exception {
        String text = scrape("/monitor/eye/prometheusmetrics", INIT_USER, INIT_PASSWORD);
        assertTrue(text.contains("# TYPE kd_metrics_jvm_memory_heap_used gauge\n"), text);
        assertTrue(text.matches("(?s).*\\nkd_metrics_jvm_thread_count\\{appName=\"[^\"]*\",instanceId=\"[^\"]*\",ip=\"127\\.0\\.0\\.1\"} [1-9]\\d*\\n.*"), text);
    }

    @Test
    void scrapeWithoutRightAuthIsRefused() throws Exception {
        assertEquals("access denied: authorization information can not be null.", scrape("/monitor/eye/prometheusmetrics", null, null));
        assertEquals("access denied: auth failed.", scrape("/monitor/eye/prometheusmetrics", INIT_USER, "wrong"));
    }
}
