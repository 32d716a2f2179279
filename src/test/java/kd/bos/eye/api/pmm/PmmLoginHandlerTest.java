/*
 * Checks the PMM sign-on route end to end against a local sign-in server started on a free port,
 * which is told through system properties which account to accept. Each login call is preceded by
 * saving the PMM address, user and password into the unified config, so the route is exercised
 * first with a wrong password and then with the accepted one. The server is shared by the class
 * and shut down after all its tests.
 */
package kd.bos.eye.api.pmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.stubs.SignInStubServer;

/**
 * PMM single sign-on (/eye/pmmLogin) with the PMM address and account from the unified config, against the sign-in stand-in.
 */
class PmmLoginHandlerTest extends EyeTestBase {

    private static SignInStubServer pmm;

    @BeforeAll
    static void startPmm() throws Exception {
        // Port 0 lets the server take any free port; getPort gives the real one for the PMM
        // address.
        pmm = SignInStubServer.start(0);
        // The account the sign-in server accepts; the successful login below saves this same user
        // and password into the config.
        System.setProperty("stub.pmm.user", "pmm-admin");
        System.setProperty("stub.pmm.password", "pmm-secret");
    }

    @AfterAll
    static void stopPmm() throws Exception {
        pmm.shutdown();
    }

    /**
     * Posts a save to the unified config under module "7", reusing the description already stored
     * for the key, and fails the test with the whole response unless its code is 0.
     */
    private static void saveConfig(String key, String value) throws Exception {
        JSONObject rsp = post("/monitor/eye/unifiedconfig", Map.of("requestType", "save", "key", key, "value", value,
                "module", "7", "description", ConfigDbHelper.getConfigEntityByKey(key).getDescription()));
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
    }

    @Test
    void pmmLoginForwardsThePmmSessionCookie() throws Exception {
        String url = "http://127.0.0.1:" + pmm.getPort() + "/pmm";
        saveConfig("monitor.pmm.url", url);
        saveConfig("monitor.pmm.user", "pmm-admin");
        // With the wrong password the route answers status "failed" and a redirect to the login
        // page, url + "/login".
        saveConfig("monitor.pmm.password", "wrong");
        JSONObject failed = get("/monitor/eye/pmmLogin").getJSONObject("data");
        assertEquals("failed", failed.getString("status"));
        assertEquals(url + "/login", failed.getString("redirectUrl"));

        saveConfig("monitor.pmm.password", "pmm-secret");
        // Uses call instead of get so that the raw response, headers included, stays available.
        HttpResponse<String> rsp = call("GET", "/monitor/eye/pmmLogin", null, null);
        JSONObject data = JSON.parseObject(rsp.body()).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals(url + "/", data.getString("redirectUrl"));
        // The session cookie from the sign-in must come back in this route's Set-Cookie;
        // orElse("") makes a missing header fail the assertion instead of throwing.
        assertTrue(rsp.headers().firstValue("Set-Cookie").orElse("").startsWith("grafana_session="));
    }
}
