/*
 * Checks four pages of the running node against what the test JVM itself holds: its system
 * properties, its live objects, the services on its class path and its threads. All calls go
 * through the base class's logged-in helpers.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * This node's own pages: system properties, heap histogram, service catalogue, printed thread dump.
 */
class NodePagesTest extends EyeTestBase {

    @Test
    void systemPropertiesAreFilteredAndSecretsHidden() throws Exception {
        JSONArray props = get("/monitor/goldeye/systemproperties?filter=localip").getJSONArray("data");
        assertEquals(1, props.size(), props.toJSONString());
        assertEquals("127.0.0.1", props.getJSONObject(0).getString("value"));
        // properties takes exact names separated by semicolons, so two names give exactly two
        // entries.
        JSONArray chosen = get("/monitor/goldeye/systemproperties?properties=clusterName;java.version").getJSONArray("data");
        assertEquals(2, chosen.size(), chosen.toJSONString());
        // monitor.password holds this text, yet a filter on it must find nothing. The page must
        // not show that value.
        assertTrue(get("/monitor/goldeye/systemproperties?filter=" + INIT_PASSWORD).getJSONArray("data").isEmpty());
    }

    @Test
    void heapHistogramCountsLiveObjectsOfAClass() throws Exception {
        System.setProperty("JAVA_HOME", System.getProperty("java.home"));
        // live=1 asks for live objects only, narrowed to one class name and at most 10 rows. data
        // comes back as a JSON string, so the check below is a text search for the class entry.
        JSONObject rsp = get("/monitor/goldeye/meminfo?live=1&clsName=kd.bos.eye.api.memobj.MemObjInfoApiHandler&limit=10");
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
        String data = rsp.getString("data");
        assertTrue(data.contains("\"clsName\":\"kd.bos.eye.api.memobj.MemObjInfoApiHandler\""), data);
    }

    @Test
    void serviceCatalogueListsTheServicesOnTheClassPath() throws Exception {
        // The catalogue is also read as a string and searched for the pkg entry. The second route
        // then lists the services of that one package.
        String catalog = get("/monitor/eye/getAllCatalog").getString("data");
        assertTrue(catalog.contains("\"pkg\":\"kd.bos.govern.timeout\""), catalog);
        JSONArray services = get("/monitor/eye/getServiceInfo?pkg=kd.bos.govern.timeout").getJSONArray("data");
        assertEquals(1, services.size());
        assertEquals("kd.bos.eye.api.thread.timeout.service.EyeThreadTimeoutService",
                services.getJSONObject(0).getJSONArray("implClasses").getString(0));
    }

    @Test
    void printedThreadDumpHoldsEveryThread() throws Exception {
        // The dump is plain text, not JSON, so call() is used instead of get(). The dump must hold
        // the JVM's main thread, which is numbered #1.
        String dump = call("GET", "/monitor/eye/printThreadDump", null, null).body();
        assertTrue(dump.startsWith("Full thread dump"), dump);
        assertTrue(dump.contains("\"main\" #1"), dump);
    }
}
