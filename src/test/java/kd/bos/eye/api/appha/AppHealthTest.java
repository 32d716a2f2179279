/*
 * Starts a second eye node and indexes two metric documents of app ha-app into today's metrics
 * index. Then it checks health, exceptions, indicators, load and forwarding through the first
 * node's routes. ha-app-01 has low values and ha-app-02 high ones (node health 100, CPU 95, heap
 * 2048), so every check can tell the two apart. docIds keeps the document ids, so removeMetrics
 * deletes exactly these. Tests that change the CPU indicator or the monitor DB put the earlier
 * setting back in finally.
 */
package kd.bos.eye.api.appha;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBType;
import kd.bos.eye.EyeTestBase;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.config.SecondEyeNode;
import kd.bos.eye.service.EyeServerService;
import servers.MonitoredDbLauncher;

/**
 * App health: app names and health checks of both nodes of the cluster, the health states, exceptions and load read from
 * the metrics index (<cluster>-metrics-yyyy-MM-dd) against the indicators of the monitor DB, and a request forwarded to
 * the second node.
 */
class AppHealthTest extends EyeTestBase {

    /**
     * Same naming as the invoke index: cluster, "-metrics-", then today's date as yyyy-MM-dd.
     */
    private static final String INDEX = CLUSTER + "-metrics-" + LocalDate.now();
    private static List<String> docIds;

    @BeforeAll
    static void startServers() throws Exception {
        // loadForwardReachesTheOtherNode calls this again to get the second node's URL.
        SecondEyeNode.start();
        long now = System.currentTimeMillis();
        // ha-app-01: healthy; ha-app-02: overloaded, CPU over the 80 % indicator
        docIds = esIndex(INDEX, "{\"timestamp\":" + (now - 500) + ",\"appName\":\"ha-app\",\"instanceId\":\"ha-app-01\","
                + "\"kd.metrics.mservice.nodehealth\":10,\"kd.metrics.jvm.system.cpuLoadAvg.mean\":20.0,\"kd.metrics.jvm.memory.heap.used\":512}",
                "{\"timestamp\":" + (now - 500) + ",\"appName\":\"ha-app\",\"instanceId\":\"ha-app-02\",\"kd.metrics.mservice.nodehealth\":100,"
                + "\"kd.metrics.jvm.system.cpuLoadAvg.mean\":95.0,\"kd.metrics.jvm.memory.heap.used\":2048}");
    }

    /** the dashboard tests read the whole cluster's metrics of the last 30 s: take ha-app's documents away again */
    @AfterAll
    static void removeMetrics() throws Exception {
        for (String id : docIds) {
            // refresh=true makes each delete visible to the next search at once.
            call("DELETE", startEs() + "/" + INDEX + "/_doc/" + id + "?refresh=true", null, null);
        }
    }

    /**
     * Asserts code 0 before giving data, so a failed route fails the test with the whole answer.
     */
    private static JSONArray data(String route) throws Exception {
        JSONObject rsp = get("/monitor/eye/" + route);
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        return rsp.getJSONArray("data");
    }

    @Test
    void appNamesAndHealthCheckCoverBothNodes() throws Exception {
        Set<String> appNames = new HashSet<>();
        Set<String> instances = new HashSet<>();
        // Both registered eye nodes must have different app names. Both names must also be what
        // the appNames route lists.
        for (EyeNodeInfo node : EyeServerService.getAllEyeNodes()) {
            appNames.add(node.getAppName());
            instances.add(node.getInstanceId());
        }
        assertEquals(2, appNames.size());
        assertEquals(appNames, new HashSet<>(data("appNames").toJavaList(String.class)));
        // Every instance of the two apps must answer status 0, and every registered instance must
        // appear.
        JSONArray results = data("appHealthCheck?appNames=" + String.join(",", appNames));
        Set<String> checked = new HashSet<>();
        for (int i = 0; i < results.size(); i++) {
            assertEquals(0, results.getJSONObject(i).getIntValue("status"), results.toJSONString());
            checked.add(results.getJSONObject(i).getString("instance"));
        }
        assertEquals(instances, checked);
    }

    @Test
    void healthQueryReadsTheLatestNodeHealth() throws Exception {
        JSONArray health = data("appHealthQuery?appName=ha-app");
        assertEquals(2, health.size(), health.toJSONString());
        for (int i = 0; i < health.size(); i++) {
            JSONObject h = health.getJSONObject(i);
            // Node health 10 (ha-app-01) must read Healthy, and 100 (ha-app-02) must read
            // Overload.
            assertEquals("ha-app-01".equals(h.getString("instanceId")) ? "Healthy" : "Overload", h.getString("health"));
        }
    }

    @Test
    void indicatorsDecideTheNodeExceptions() throws Exception {
        JSONArray nodes = data("nodeExceptionInfo?appName=ha-app");
        // Only ha-app-02 exceeds any indicator, so it is the one node listed.
        assertEquals(1, nodes.size(), nodes.toJSONString());
        assertEquals("ha-app-02", nodes.getJSONObject(0).getString("instanceId"));
        // over CPU and node health
        assertEquals(2, nodes.getJSONObject(0).getIntValue("exceptionCount"));
        // The details route (spelled as it stands) lists one entry per broken indicator.
        assertEquals(2, data("exceptionDatails?instanceId=ha-app-02").size());

        // a saved threshold is read back and applies: CPU 95 % is no exception under 99 %
        String cpu = "kd.metrics.jvm.system.cpuLoadAvg.mean";
        // Raising the CPU threshold to 99 puts CPU 95 back under it.
        JSONObject rsp = post("/monitor/eye/indicatorConfig", Map.of("requestType", "save", "metric", cpu, "threshold", 99, "enable", true));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        try {
            JSONArray indicators = post("/monitor/eye/indicatorConfig", Map.of("requestType", "query")).getJSONArray("data");
            // The monitor DB holds three indicators, the CPU one among them.
            assertEquals(3, indicators.size());
            for (int i = 0; i < indicators.size(); i++) {
                if (cpu.equals(indicators.getJSONObject(i).getString("metric"))) {
                    assertEquals(99.0, indicators.getJSONObject(i).getDoubleValue("threshold"));
                }
            }
            // With CPU no longer counted, only node health is left as an exception.
            JSONArray details = data("exceptionDatails?instanceId=ha-app-02");
            assertEquals(1, details.size());
            assertEquals("kd.metrics.mservice.nodehealth", details.getJSONObject(0).getString("metric"));
        } finally {
            // Puts back 80, the threshold the setup comment relies on.
            post("/monitor/eye/indicatorConfig", Map.of("requestType", "save", "metric", cpu, "threshold", 80, "enable", true));
        }
        // A metric that has no indicator cannot be saved.
        assertEquals(-1, post("/monitor/eye/indicatorConfig", Map.of("requestType", "save", "metric", "no.such.metric", "threshold", 1))
                .getIntValue("code"));
    }

    @Test
    void indicatorsAreSeededOnAPostgreSqlMonitorDb() throws Exception {
        // Switches the monitor DB to a PostgreSQL instance. saveMonitorDb waits there for the init
        // user and config rows, and the three indicators must be seeded as well. finally switches
        // back to the same H2 file as at start-up.
        String pg = MonitoredDbLauncher.startPostgres();
        try {
            saveMonitorDb(DBType.PostgreSQL, "jdbc:postgresql://" + pg + "/postgres", MonitoredDbLauncher.PG_USER, MonitoredDbLauncher.PASSWORD);
            JSONArray indicators = post("/monitor/eye/indicatorConfig", Map.of("requestType", "query")).getJSONArray("data");
            assertEquals(3, indicators.size(), indicators.toJSONString());
        } finally {
            saveMonitorDb();
        }
    }

    @Test
    void loadBalanceReportsTheLoadOfEachInstance() throws Exception {
        // One entry for ha-app, holding both instances with the heap values of their documents.
        JSONArray apps = data("loadBalanceReporter?appName=ha-app");
        assertEquals(1, apps.size(), apps.toJSONString());
        JSONArray instances = apps.getJSONObject(0).getJSONArray("instances");
        assertEquals(2, instances.size());
        for (int i = 0; i < instances.size(); i++) {
            JSONObject in = instances.getJSONObject(i);
            assertEquals("ha-app-01".equals(in.getString("instanceId")) ? 512.0 : 2048.0, in.getDoubleValue("heapUsed"));
        }
    }

    @Test
    void loadForwardReachesTheOtherNode() throws Exception {
        // The returned URL ends with the second node's port. That port is matched against each
        // node's monitor port to find its instance id.
        String second = SecondEyeNode.start();
        String instanceId = null;
        for (EyeNodeInfo node : EyeServerService.getAllEyeNodes()) {
            if (second.endsWith(":" + node.getMonitorPort())) {
                instanceId = node.getInstanceId();
            }
        }
        // The path is URL-encoded. The forwarded webPort request must answer with the second
        // node's port, so it was served there.
        JSONObject rsp = get("/monitor/eye/loadForward?instanceId=" + instanceId + "&path=%2Fmonitor%2Feye%2FwebPort");
        assertEquals(second.substring(second.lastIndexOf(':') + 1), rsp.getJSONObject("data").getString("webPort"), rsp.toJSONString());
        // An unknown instance id answers code -1.
        assertEquals(-1, get("/monitor/eye/loadForward?instanceId=nobody&path=%2Fmonitor%2Feye%2FwebPort").getIntValue("code"));
    }
}
