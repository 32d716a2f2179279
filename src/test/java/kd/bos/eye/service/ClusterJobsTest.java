package kd.bos.eye.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.eye.EyeTestBase;
import kd.bos.eye.api.config.SecondEyeNode;
import kd.bos.thread.ThreadTruck;

/**
 * The jobs that span the cluster, with a second eye process (127.0.0.2, its own port, same ZooKeeper) found through
 * the node registry: node list, proxies, thread dumps, thread pools, health check, heartbeat, top, local caches.
 */
class ClusterJobsTest extends EyeTestBase {

    /**
     * Base URL of the second node, with no trailing slash, so paths are appended directly.
     */
    private static String secondUrl;

    @BeforeAll
    static void startSecondNode() throws Exception {
        secondUrl = SecondEyeNode.start();
    }

    private static JSONArray nodes() throws Exception {
        return get("/monitor/eye/home").getJSONArray("data");
    }

    /**
     * Builds a /monitor/eye/proxy request with the full target URL encoded as the url parameter,
     * so the target's ':', '/', '?' and '&' do not break the outer query.
     */
    private static String proxied(String secondPath) {
        return "/monitor/eye/proxy?url=" + URLEncoder.encode(secondUrl + secondPath, StandardCharsets.UTF_8);
    }

    @Test
    void eachNodeListsBoth() throws Exception {
        JSONArray nodes = nodes();
        assertEquals(2, nodes.size(), nodes.toJSONString());
        // The second node is expected at index 1 of the list.
        assertEquals("127.0.0.2", nodes.getJSONObject(1).getString("ip"));
        // The second node's own list, fetched through the proxy, must match this node's list
        // exactly, order included.
        JSONArray seenBySecond = JSON.parseObject(call("GET", proxied("/monitor/eye/home"), null, null).body()).getJSONArray("data");
        assertEquals(nodes.toJSONString(), seenBySecond.toJSONString());
    }

    @Test
    void proxiesReachTheOtherNodeAndOnlyRegisteredNodes() throws Exception {
        JSONObject beat = JSON.parseObject(call("GET", proxied("/monitor/goldeye/heartbeat"), null, null).body());
        assertEquals("127.0.0.2", beat.getJSONObject("data").getString("ip"), beat.toJSONString());

        // secondUrl ends with its port, so the port is the text after the last colon.
        String port2 = secondUrl.substring(secondUrl.lastIndexOf(':') + 1);
        // proxy1 picks the node by ip plus path, proxy2 by ip:port inside the path; both reach the
        // node named eye2.
        JSONObject byNode = get("/monitor/eye/proxy1?ip=127.0.0.2&path=/monitor/goldeye/heartbeat");
        assertEquals("eye2", byNode.getJSONObject("data").getString("appName"));
        JSONObject byPath = get("/monitor/eye/proxy2/127.0.0.2:" + port2 + "/monitor/goldeye/heartbeat");
        assertEquals("eye2", byPath.getJSONObject("data").getString("appName"));
        JSONObject jmx = JSON.parseObject(call("POST", "/monitor/eye/jmxProxy?ip=127.0.0.2",
                "{\"type\":\"read\",\"mbean\":\"java.lang:type=Runtime\",\"attribute\":\"SystemProperties\"}", null).body());
        assertEquals("127.0.0.2", jmx.getJSONObject("value").getString("localip"));

        // A host that is not a registered node is refused with -1, and without credentials the
        // proxy answers 50009.
        JSONObject refused = get("/monitor/eye/proxy?url=" + URLEncoder.encode("http://127.0.0.3:1/x", StandardCharsets.UTF_8));
        assertEquals(-1, refused.getIntValue("code"));
        assertEquals(50009, JSON.parseObject(anonymous(proxied("/monitor/goldeye/heartbeat"), null, null).body()).getIntValue("code"));
    }

    @Test
    void threadDumpsShowThreadsOfBothNodes() throws Exception {
        // The name follows the request-thread pattern, prefix/time:millis/traceId:id, from which
        // the dump takes traceId "c0ffee".
        Thread marked = new Thread(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                // stopped by the test
            }
        }, "RpcRequest-clustertest/time:" + System.currentTimeMillis() + "/traceId:c0ffee");
        marked.start();
        try {
            // Filtering by "clustertest" must find exactly this one thread.
            JSONArray found = get("/monitor/eye/threaddump?threadname=clustertest").getJSONObject("data").getJSONArray("threadDumpInfoList");
            assertEquals(1, found.size(), found.toJSONString());
            assertEquals("c0ffee", found.getJSONObject(0).getString("traceId"));

            String page = call("GET", "/monitor/eye/newthreaddump?live=false", null, null).body();
            assertTrue(page.contains("RpcRequest-clustertest"), page);
            assertTrue(page.contains("127.0.0.2"), page);
            JSONObject remote = JSON.parseObject(call("GET", proxied("/monitor/eye/newthreaddumpproxy?live=false&appname=eye2&ip=127.0.0.2"), null, null).body());
            assertFalse(remote.getJSONArray("threadDumpInfoList").isEmpty());
            assertEquals("eye2", remote.getJSONArray("threadDumpInfoList").getJSONObject(0).getString("appName"));

            String monitor = call("GET", "/monitor/eye/threadmonitor?appname=bos-eye,eye2&live=false", null, null).body();
            assertTrue(monitor.contains("RpcRequest-clustertest"), monitor);
            String shown = call("GET", "/monitor/eye/ShowThreadDumpInfo?appname=bos-eye&ip=127.0.0.1&key=RpcRequest-clustertest", null, null).body();
            assertTrue(shown.contains("java.lang.Thread.sleep"), shown);
            // An ip with no node gives a page naming that ip and "No data available".
            String unknown = call("GET", "/monitor/eye/ShowThreadDumpInfo?appname=eye2&ip=10.255.255.1&key=RpcRequest-clustertest", null, null).body();
            assertTrue(unknown.contains("Instance IP: 10.255.255.1") && unknown.contains("No data available"), unknown);
        } finally {
            // Interrupting ends the sleep so the thread does not live on for the rest of the
            // minute.
            marked.interrupt();
        }
    }

    @Test
    void requestsAreTerminatedHereAndOnTheOtherNode() throws Exception {
        // Filled by requestThread: index 0 for the http thread, 1 for the rpc thread.
        RequestTimeoutContext[] contexts = new RequestTimeoutContext[2];
        Thread http = requestThread("http-request-term/time:" + System.currentTimeMillis(), contexts, 0);
        Thread rpc = requestThread("RpcRequest-term/time:" + System.currentTimeMillis() + "/traceId:7e57", contexts, 1);
        try {
            // Gives both threads time to start and store their contexts before the termination
            // requests arrive.
            Thread.sleep(200);
            // Ends the local http thread by id and name, which must mark contexts[0] as timed out
            // by hand.
            JSONObject local = post("/monitor/eye/threadTimeoutHandler", Map.of("ip", "127.0.0.1", "threadId", http.getId(),
                    "threadName", http.getName(), "type", "http", "duration", "1", "method", "sleep"));
            assertEquals(0, local.getIntValue("code"), local.toJSONString());
            assertTrue(contexts[0].isTimeoutByManually());
            // The traceId "7e57" matches the rpc thread's name, so contexts[1] is marked.
            JSONObject byTrace = post("/monitor/eye/threadTimeoutService", Map.of("traceId", "7e57"));
            assertEquals(0, byTrace.getIntValue("code"), byTrace.toJSONString());
            assertTrue(contexts[1].isTimeoutByManually());

            JSONObject remote = post("/monitor/eye/threadTimeoutHandler", Map.of("ip", "127.0.0.2", "threadName", "no-such-thread", "type", "sql"));
            assertEquals(0, remote.getIntValue("code"), remote.toJSONString());
            assertEquals(-1, post("/monitor/eye/threadTimeoutHandler", Map.of("ip", "10.255.255.1", "type", "http")).getIntValue("code"));
            assertEquals(-1, post("/monitor/eye/threadTimeoutService", Map.of("traceId", "unknown")).getIntValue("code"));
        } finally {
            http.interrupt();
            rpc.interrupt();
        }
    }

    /** a request thread keeping its timeout context in its ThreadTruck, as the platform's request threads do */
    private static Thread requestThread(String name, RequestTimeoutContext[] contexts, int index) {
        // The context is created on the caller's thread so the test can inspect it; the new thread
        // stores it in ThreadTruck under "th" and then sleeps until interrupted.
        contexts[index] = new RequestTimeoutContext();
        Thread thread = new Thread(() -> {
            ThreadTruck.put("th", contexts[index]);
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                // stopped by the test
            }
        }, name);
        thread.start();
        return thread;
    }

    @Test
    void threadPoolSizeSetThroughTheProxyIsReadBack() throws Exception {
        // Runs 3 short tasks on clusterPool of the second node through the proxy; the answer
        // counts them as submitted.
        JSONObject task = JSON.parseObject(call("GET", proxied("/monitor/eye/threadpool/taskTest?poolName=clusterPool&count=3&sleepMs=10"), null, null).body());
        assertEquals(3, task.getJSONObject("data").getIntValue("submitted"), task.toJSONString());

        JSONObject set = post("/monitor/eye/threadpool/proxySetThreadPool",
                Map.of("poolName", "clusterPool", "ipPort", "127.0.0.2", "coreSize", 1, "maxSize", 7));
        assertEquals("success", set.getString("msg"), set.toJSONString());
        JSONObject read = post("/monitor/eye/threadpool/proxyGetThreadPool", Map.of("ipPort", "127.0.0.2", "threadPoolName", "clusterPool"));
        JSONArray pools = read.getJSONObject("data").getJSONArray("pools");
        assertEquals(1, pools.size(), read.toJSONString());
        assertEquals(7, pools.getJSONObject(0).getIntValue("maxSize"));
        assertEquals("eye2", pools.getJSONObject(0).getString("appName"));

        // A max of 100000 is refused with "error", and with range=all the data holds two entries,
        // one per node.
        JSONObject tooBig = post("/monitor/eye/threadpool/proxySetThreadPool?range=all",
                Map.of("poolName", "clusterPool", "ipPort", "127.0.0.2", "coreSize", 1, "maxSize", 100000));
        assertEquals("error", tooBig.getString("msg"));
        assertEquals(2, tooBig.getJSONArray("data").size(), tooBig.toJSONString());
    }

    @Test
    void healthCheckHeartbeatAndTopAnswerForBothNodes() throws Exception {
        // Both nodes report status 0; appNames "eye2" narrows the answer to that node, Basic admin
        // credentials without a session also get both, and wrong ones get "access denied".
        JSONArray health = JSON.parseArray(call("POST", "/monitor/healthcheck/v1", "{\"params\":{}}", null).body());
        assertEquals(2, health.size(), health.toJSONString());
        for (int i = 0; i < 2; i++) {
            assertEquals(0, health.getJSONObject(i).getIntValue("status"), health.toJSONString());
        }
        JSONArray onlySecond = JSON.parseArray(call("POST", "/monitor/healthcheck/v1", "{\"params\":{\"appNames\":\"eye2\"}}", null).body());
        assertEquals(1, onlySecond.size());
        assertEquals("eye2", onlySecond.getJSONObject(0).getString("appName"));
        assertEquals(2, JSON.parseArray(anonymous("/monitor/healthcheck/v1", INIT_USER, INIT_PASSWORD).body()).size());
        assertTrue(anonymous("/monitor/healthcheck/v1", "x", "y").body().startsWith("access denied"));

        assertEquals("127.0.0.1", get("/monitor/goldeye/heartbeat").getJSONObject("data").getString("ip"));

        // top runs on both nodes, one entry per node, each with the PID header; the local thread
        // view includes the main thread.
        JSONObject top = get("/monitor/goldeye/topCommandToCluster");
        assertEquals(2, top.getJSONObject("data").size(), top.toJSONString());
        top.getJSONObject("data").values().forEach(v -> assertTrue(((JSONObject) v).getString("result").contains("PID"), top.toJSONString()));
        assertTrue(get("/monitor/goldeye/topCommand?thread=true").getJSONObject("data").getString("result").contains("main"));
    }

    @Test
    void localCachesAreClearedOnBothNodes() throws Exception {
        // This property allows clearing all local caches; finally removes it for later tests.
        System.setProperty("monitor.localcache.clear.all", "true");
        try {
            // One entry "k" with a 600-second timeout, so the region counts 1 before clearing.
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("clusterTestRegion").put("k", "v", 600);
            JSONArray caches = get("/monitor/goldeye/localcacheinfo?cachekey=clusterTestRegion").getJSONArray("data");
            assertEquals(1, caches.getJSONObject(0).getIntValue("counts"), caches.toJSONString());

            // Each of the two nodes must answer "success", after which the region counts 0.
            JSONObject cleared = get("/monitor/eye/clearAllLocalCache");
            assertEquals(2, cleared.getJSONObject("data").size(), cleared.toJSONString());
            assertTrue(cleared.getJSONObject("data").values().stream().allMatch("success"::equals), cleared.toJSONString());
            caches = get("/monitor/goldeye/localcacheinfo?cachekey=clusterTestRegion").getJSONArray("data");
            assertEquals(0, caches.getJSONObject(0).getIntValue("counts"));
        } finally {
            System.clearProperty("monitor.localcache.clear.all");
        }
    }
}
