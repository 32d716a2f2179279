/*
 * Checks the monitor server end to end through the helpers of EyeTestBase. The tests make HTTP
 * calls to the built-in server and to the same routes mounted in an embedded Jetty. They also
 * cover the database config endpoint and the zookeeper config service with a listener. Where a
 * test changes shared state, a finally block stops the Jetty server or sets the config type
 * property back to db.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.config.service.EyeConfigServiceFactory;
import kd.bos.eye.httpserver.EyeInstaller;

/**
 * The start (EyeServerMain on the monitor HTTP server), its routes, the Jetty install, the monitor DB config and the config services.
 */
class EyeServerMainTest extends EyeTestBase {

    /**
     * A Jolokia read of heap memory usage, used as a request the policy is expected to allow.
     */
    private static final String MEMORY_READ = "{\"type\":\"read\",\"mbean\":\"java.lang:type=Memory\",\"attribute\":\"HeapMemoryUsage\"}";

    @Test
    void startedProgramAnswersHasTokenWithoutSession() throws Exception {
        // Without a session the endpoint still answers code 0, with hasToken false in data.
        JSONObject json = JSON.parseObject(anonymous("/monitor/eye/hasToken", null, null).body());
        assertEquals(0, json.getIntValue("code"));
        assertFalse(json.getJSONObject("data").getBooleanValue("hasToken"));
    }

    @Test
    void jolokiaRefusesWhatThePolicyForbids() throws Exception {
        JSONObject exec = JSON.parseObject(call("POST", "/monitor/goldeye/jmxapi/",
                "{\"type\":\"exec\",\"mbean\":\"java.lang:type=Memory\",\"operation\":\"gc\"}", null).body());
        // An exec of the gc operation is refused, and the refusal shows as status 403 inside the
        // JSON body.
        assertEquals(403, exec.getIntValue("status"));
    }

    @Test
    void staticPagesAreServedAndMissingFilesAre404() throws Exception {
        HttpResponse<String> page = call("GET", "/monitor/eye/", null, null);
        // Found pages come back with status 202, not 200.
        assertEquals(202, page.statusCode());
        assertTrue(page.body().contains("Monitor Eye"));
        assertEquals(404, call("GET", "/monitor/eye/no-such-file.js", null, null).statusCode());
    }

    @Test
    void jettyContextServesTheSameRoutes() throws Exception {
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        jetty.setHandler(context);
        // The monitor routes are installed into the servlet context before start; the port is read
        // from the connector only after start.
        EyeInstaller.install(context);
        jetty.start();
        try {
            String url = "http://127.0.0.1:" + connector.getLocalPort();
            // Checks each route once through Jetty: hasToken returns data, the allowed Jolokia
            // read gives status 200, and the rate limiter query gives code 0.
            assertTrue(JSON.parseObject(call("GET", url + "/monitor/eye/hasToken", null, null).body()).containsKey("data"));
            assertEquals(200, JSON.parseObject(call("POST", url + "/monitor/goldeye/jmxapi/", MEMORY_READ, null).body()).getIntValue("status"));
            assertEquals(0, JSON.parseObject(call("GET", url + "/monitor/eye/ratelimiter/query", null, null).body()).getIntValue("code"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            jetty.stop();
        }
    }

    @Test
    void dbConfigIsQueriedWithoutPasswordAndABadDbFailsTheTest() throws Exception {
        Map<String, Object> query = new HashMap<>();
        query.put("requestType", "query");
        JSONObject data = post("/monitor/eye/config/dbConfig", query).getJSONObject("data");
        assertTrue(data.getBooleanValue("isConfigured"));
        // The configured URL points at the H2 database under the test's dbDir, and no password is
        // returned.
        assertTrue(data.getString("url").startsWith("jdbc:h2:" + dbDir.resolve("monitor")));
        assertNull(data.get("password"));

        Map<String, Object> test = new HashMap<>();
        test.put("requestType", "test");
        // IFEXISTS=TRUE keeps H2 from creating the missing database, so the connection test fails
        // and the endpoint answers code -1; the password is sent RSA-encrypted for the DBConfig
        // scene.
        test.put("url", "jdbc:h2:" + dbDir.resolve("missing") + ";IFEXISTS=TRUE");
        test.put("user", "sa");
        test.put("password", rsaEncrypt("DBConfig", "sa"));
        assertEquals(-1, post("/monitor/eye/config/dbConfig", test).getIntValue("code"));
    }

    @Test
    void zookeeperConfigServiceTellsListenersOfSavedValues() throws Exception {
        BlockingQueue<String> changes = new ArrayBlockingQueue<>(10);
        // Selects the zookeeper config type for the factory call below; the finally block sets it
        // back to db.
        System.setProperty("eye.config.type", "zookeeper");
        try {
            EyeConfigService service = EyeConfigServiceFactory.getEyeConfigService("/runtime/monitor/config/zkModeTest",
                    scene -> null, (key, value) -> changes.add(key + "=" + value));
            service.saveConfig("someKey", "someValue");
            // The listener adds key=value to the queue, and poll waits up to ten seconds; if
            // nothing arrives it returns null and the assertion fails.
            assertEquals("someKey=someValue", changes.poll(10, TimeUnit.SECONDS));
        } finally {
            System.setProperty("eye.config.type", "db");
        }
    }
}
