/*
 * Starts SignInStubServer, registers it as the check URL for source itsm and makes it accept
 * tp-token-1. The test first creates role tp-role while still logged in as admin, then drops the
 * session and calls thirdauth with a bad token, an unconfigured source, missing parameters and
 * finally the accepted token, which redirects and sets a cookie. It then uses the third-party
 * token as the session: a plain thirdauth call returns the saved locationPath and a new CSRF token
 * in a response header, which later calls need. The user's routes must match the role's resources
 * exactly.
 */
package kd.bos.eye.api.thirdauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.stubs.SignInStubServer;

/**
 * Third-party sign-in (/eye/thirdauth): the token is checked by the source's check URL (the sign-in stand-in).
 */
class ThirdAuthHandlerTest extends EyeTestBase {

    private static SignInStubServer signIn;

    @BeforeAll
    static void startSignIn() throws Exception {
        signIn = SignInStubServer.start(0);
        System.setProperty("monitor.auth.plugin.itsm.url", "http://127.0.0.1:" + signIn.getPort() + "/thirdauth");
        System.setProperty("stub.thirdauth.tokens", "tp-token-1");
    }

    @AfterAll
    static void stopSignIn() throws Exception {
        signIn.shutdown();
    }

    @AfterEach
    void backToAdmin() throws Exception {
        login(INIT_USER, INIT_PASSWORD);
    }

    @Test
    void checkedTokenOpensASessionWithTheGivenRole() throws Exception {
        // user info later reports this exact string as the user's permissions.
        String resource = "[\"appList\",\"appList-threadDump\"]";
        // Creating the role needs the admin session, so it happens before token is cleared.
        assertEquals(0, post("/monitor/eye/permission/role", Map.of("requestType", "0", "roleName", "tp-role", "roleResource", resource,
                "roleDescription", "third-party users")).getIntValue("code"));
        token = null;
        String q = "/monitor/eye/thirdauth?user=itsm-user&role=tp-role&source=itsm&context=ctx&token=";
        assertEquals("Token Verification Failed", JSON.parseObject(call("GET", q + "bad", null, null).body()).getString("message"));
        // Changing the source from itsm to other leaves no check URL for it.
        assertEquals("Token Verification HTTP Interface not configured",
                JSON.parseObject(call("GET", q.replace("itsm&", "other&") + "tp-token-1", null, null).body()).getString("message"));
        // Without role, source and context the request fails before any token check.
        assertEquals("Parameter Error", JSON.parseObject(call("GET", "/monitor/eye/thirdauth?user=u&token=t", null, null).body()).getString("message"));

        HttpResponse<String> rsp = call("GET", q + "tp-token-1&locationPath=/logQuery", null, null);
        assertEquals(302, rsp.statusCode());
        // The context parameter becomes the first path segment; locationPath is not in the
        // Location but is kept for the next call.
        assertEquals("/ctx/monitor/eye/#/thirdAuth", rsp.headers().firstValue("Location").orElse(null));
        // The cookie value is the third-party token itself.
        assertEquals("eyetest-Auth_Token=tp-token-1;path=/;HttpOnly", rsp.headers().firstValue("Set-Cookie").orElse(null));

        token = "tp-token-1";
        // Any non-empty CSRF value is sent here; the real one comes from the response header.
        csrfToken = "-";
        HttpResponse<String> home = call("GET", "/monitor/eye/thirdauth", null, null);
        JSONObject data = JSON.parseObject(home.body()).getJSONObject("data");
        assertEquals("/logQuery", data.getString("locationPath"));
        csrfToken = home.headers().firstValue("monitor-csrf-token").orElseThrow();
        JSONObject info = get("/monitor/eye/user/info").getJSONObject("data");
        assertEquals("itsm-user", info.getString("username"));
        assertEquals(resource, info.getString("userPermission"));
        // the routes its role grants, and only those
        assertEquals(0, get("/monitor/goldeye/threaddump?threadname=main").getIntValue("code"));
        assertEquals(50009, post("/monitor/eye/logQuery", Map.of()).getIntValue("code"));
    }
}
