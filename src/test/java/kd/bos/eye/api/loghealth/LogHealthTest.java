/*
 * Checks the log-chain health endpoints against live Elasticsearch, Kafka and Logstash. A daemon
 * thread logs a line every 50 ms for the whole class, so the sampled counters and offsets have
 * traffic to measure. Two tests swap a system property (log.config or monitor.es.url) to force the
 * error and shutdown states, and restore it in finally. data() asserts code 0 for every route
 * before returning its data object.
 */
package kd.bos.eye.api.loghealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Log-chain health (configuration, Elasticsearch, Kafka, Logstash, the whole chain) against the live servers, while
 * this node keeps logging (the checks compare two samples taken 3 s apart).
 */
class LogHealthTest extends EyeTestBase {
    private static final Log LOG = LogFactory.getLog(LogHealthTest.class);
    /**
     * volatile so the traffic thread sees the stop flag that stopTraffic sets from another thread.
     */
    private static volatile boolean logging = true;

    @BeforeAll
    static void startTraffic() throws Exception {
        startLogServers();
        // Runs until logging is cleared or the thread is interrupted while sleeping.
        Thread traffic = new Thread(() -> {
            while (logging) {
                LOG.info("traffic for the log health checks");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon thread it cannot keep the JVM alive if it is still sleeping when the tests
        // end.
        traffic.setDaemon(true);
        traffic.start();
    }

    @AfterAll
    static void stopTraffic() {
        logging = false;
    }

    private static JSONObject data(String route) throws Exception {
        JSONObject rsp = get("/monitor/eye/" + route);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        return rsp.getJSONObject("data");
    }

    @Test
    void configCompleteCheckMasksPasswords() throws Exception {
        JSONObject data = data("configCompleteCheck");
        assertEquals("correct", data.getString("configStatus"));
        assertEquals("******", data.getJSONObject("logConfig").getJSONObject("logstashConfig").getString("password"));
    }

    @Test
    void configWithoutKafkaAppenderIsAnError() throws Exception {
        String config = System.getProperty("log.config");
        // The replacement only matches kafka as the last entry of a JSON array, so the test
        // assumes log.config lists it there; the result is a config with no Kafka appender.
        System.setProperty("log.config", config.replace("\"kafka\"]", "\"file\"]"));
        try {
            assertEquals("error", data("configCompleteCheck").getString("configStatus"));
        } finally {
            System.setProperty("log.config", config);
        }
    }

    @Test
    void esHealthCheckAndSampleReadTheLiveCluster() throws Exception {
        JSONObject check = data("esHealthCheck");
        // Either fine or unknown passes, and two samples are expected, one per reading the check
        // takes.
        assertTrue(check.getString("esStatus").matches("fine|unknown"), check.toJSONString());
        assertEquals(2, check.getJSONArray("sampleESHealthInfos").size());
        assertTrue(data("esSample").getLongValue("diskTotal") > 0);
    }

    @Test
    void esHealthCheckSaysShutdownWhenEsIsDown() throws Exception {
        String url = System.getProperty("monitor.es.url");
        // Binds a free port and closes it again before the check, so the URL points at a port with
        // no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("monitor.es.url", "http://127.0.0.1:" + s.getLocalPort());
        }
        try {
            assertEquals("shutdown", data("esHealthCheck").getString("esStatus"));
        } finally {
            System.setProperty("monitor.es.url", url);
        }
    }

    @Test
    void kafkaHealthCheckAndSampleSeeTheLogTopicConsumed() throws Exception {
        JSONObject check = data("kafkaHealthCheck");
        assertEquals("fine", check.getString("kafkaStatus"), check.toJSONString());
        assertEquals("eye-log", check.getString("topic"));
        JSONObject sample = data("kafkaSample");
        // Both offsets must be positive, which depends on the traffic thread having sent logs to
        // the topic.
        assertTrue(sample.getLongValue("endOffset") > 0 && sample.getLongValue("currentOffset") > 0, sample.toJSONString());
    }

    @Test
    void logstashHealthCheckAndSampleCountEvents() throws Exception {
        JSONObject check = data("logstashHealthCheck");
        assertEquals("fine", check.getString("logstashStatus"), check.toJSONString());
        assertTrue(data("logstashSample").getLongValue("out") > 0);
    }

    @Test
    void logChainCheckFindsItsOwnLogInEs() throws Exception {
        JSONObject data = data("logChainCheck");
        // success means the check found its own log line in Elasticsearch.
        assertEquals("success", data.getString("loggingStatus"), data.toJSONString());
    }
}
