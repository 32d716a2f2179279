/*
 * Scrapes /monitor/eye/prometheusmetrics without a session, using Basic credentials, and checks
 * the text format as well as the refusals for missing and wrong credentials.
 */
package kd.bos.eye.api.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeTestBase;

/**
 * /eye/prometheusmetrics: this node's Dropwizard registry as Prometheus text, behind Basic auth.
 */
public class PrometheusMetricsTest extends EyeTestBase {

    @Test
    void scrapeAnswersTheRegistryAsPrometheusText() throws Exception {
        String text = anonymous("/monitor/eye/prometheusmetrics", INIT_USER, INIT_PASSWORD).body();
        assertTrue(text.contains("# TYPE kd_metrics_jvm_memory_heap_used gauge\n"), text);
        assertTrue(text.matches("(?s).*\\nkd_metrics_jvm_thread_count\\{appName=\"[^\"]*\",instanceId=\"[^\"]*\",ip=\"127\\.0\\.0\\.1\"} [1-9]\\d*\\n.*"), text);
    }

    @Test
    void scrapeWithoutRightAuthIsRefused() throws Exception {
        assertEquals("access denied: authorization information can not be null.", anonymous("/monitor/eye/prometheusmetrics", null, null).body());
        assertEquals("access denied: auth failed.", anonymous("/monitor/eye/prometheusmetrics", INIT_USER, "wrong").body());
    }
}
