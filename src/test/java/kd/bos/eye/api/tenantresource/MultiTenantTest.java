/*
 * Saves multi-tenant resource settings through /monitor/eye/multitenant/ and checks them two ways:
 * read back with getConfig, where dataType 2 holds per-account defaults, 1 per-resource manual
 * entries and 3 per-resource default queues, and through TenantWeightManage. Metrics are checked
 * from documents indexed into Elasticsearch. Accounts A and B of tenant T1 and balancing are set
 * up once before all tests.
 */
package kd.bos.eye.api.tenantresource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.resource.balancer.quota.TenantWeightManage;

/**
 * Multi-tenant resource isolation: settings saved in t_monitor_multitenant_* are read back and reach the balancer;
 * resource metrics come from Elasticsearch.
 */
public class MultiTenantTest extends EyeTestBase {

    private static final String MT = "/monitor/eye/multitenant/";

    @BeforeAll
    static void settings() {
        System.setProperty("dc.accounts", "T1:A:Account A:A01;T1:B:Account B:B01");
        System.setProperty("bos.multiTenant.resource.balance.enable", "true");
    }

    /**
     * Returns the first object whose key equals value; value.equals tolerates a missing key, and
     * an AssertionError listing the whole array is thrown when nothing matches.
     */
    private static JSONObject find(JSONArray list, String key, String value) {
        for (Object o : list) {
            if (value.equals(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        throw new AssertionError(value + " not in " + list);
    }

    @Test
    void savedSettingsAreReadBackAndReachTheBalancer() throws Exception {
        assertEquals("[\"mservice\",\"web\",\"job\"]", get(MT + "resources").getString("data"));
        assertEquals(2, get(MT + "accounts").getJSONArray("data").size());

        assertEquals(0, post(MT + "saveDefaultConfig", List.of(Map.of("accountId", "A", "weight", 30, "priority", 2))).getIntValue("code"));
        JSONObject a = find(get(MT + "getConfig?dataType=2").getJSONObject("data").getJSONArray("dataList"), "accountId", "A");
        // The three fields are joined with commas so that one assertion shows them all on failure.
        assertEquals("30,2,75", a.getString("weight") + "," + a.getString("priority") + "," + a.getString("proportion"));

        assertEquals(0, post(MT + "saveManualConfig", List.of(Map.of("resourceName", "mservice", "accountId", "B", "weight", 50,
                "priority", 3, "maxQueueSize", 20))).getIntValue("code"));
        JSONObject b = find(get(MT + "getConfig?dataType=1&resourceName=mservice").getJSONObject("data").getJSONArray("dataList"), "accountId", "B");
        assertEquals("50,20,62", b.getString("weight") + "," + b.getString("maxQueueSize") + "," + b.getString("proportion"));
        // B's mservice weight comes from the manual entry, while A's web weight 30 matches A's
        // default config, since A has no manual entry for web.
        assertEquals(50, TenantWeightManage.getTenantConfig("mservice", "B").getWeight());
        assertEquals(30, TenantWeightManage.getTenantConfig("web", "A").getWeight());

        assertEquals(0, post(MT + "saveDefaultQueue", List.of(Map.of("resourceName", "web", "maxQueueSize", 300, "minProportion", 20))).getIntValue("code"));
        JSONObject web = find(get(MT + "getConfig?dataType=3").getJSONObject("data").getJSONArray("dataList"), "resourceName", "web");
        assertEquals("300,20", web.getString("maxQueueSize") + "," + web.getString("minProportion"));
        // The queue size saved as web's default queue shows up in A's web config.
        assertEquals(300, TenantWeightManage.getTenantConfig("web", "A").getMaxQueueSize());

        // an update (with id) changes the row in place
        assertEquals(0, post(MT + "saveDefaultQueue", List.of(Map.of("id", web.getString("id"), "resourceName", "web",
                "maxQueueSize", 400, "minProportion", 20))).getIntValue("code"));
        JSONArray queues = get(MT + "getConfig?dataType=3").getJSONObject("data").getJSONArray("dataList");
        assertEquals("400", find(queues, "resourceName", "web").getString("maxQueueSize"));
    }

    @Test
    void metricsComeFromElasticsearch() throws Exception {
        long now = System.currentTimeMillis();
        // Two documents 30 seconds apart within the last minute, with active 3 then 4 and rejected
        // 0 then 1.
        for (int i = 0; i < 2; i++) {
            esIndex(CLUSTER + "-tenantmetrics-t", "{\"timestamp\":" + (now - 60000 + i * 30000) + ",\"ip\":\"10.0.0.1\",\"appName\":\"app1\","
                    + "\"accountId\":\"A\",\"resourceName\":\"mservice\",\"active\":" + (3 + i) + ",\"waiting\":1,\"rejected\":" + i + "}");
        }
        // tenantMetrics keys series by ip-account-resource; the name joins app, ip, account name
        // and resource.
        JSONObject tenant = post(MT + "tenantMetrics", Map.of()).getJSONObject("data").getJSONObject("10.0.0.1-A-mservice");
        assertEquals("app1-10.0.0.1-Account A-mservice", tenant.getString("name"));
        assertEquals("[3,4]", tenant.getJSONObject("yAxis").getString("active"));
        // resourcesMetrics keys series by ip-resource-metric, with one y series per account name.
        JSONObject rejected = post(MT + "resourcesMetrics", Map.of("resourceName", "mservice")).getJSONObject("data")
                .getJSONObject("10.0.0.1-mservice-rejected");
        assertEquals("[0,1]", rejected.getJSONObject("yAxis").getString("Account A"));
    }
}
