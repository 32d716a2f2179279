/*
 * Starts SignInStubServer on a free port, points the CosmicEye auth property at it and configures
 * it through system properties: accepted tokens, granted permissions, and middleware and database
 * entries as name@host:port. Tests sign in by POST to sso/login or by GET on cosmiceyeauth with a
 * token in the URL, adopt the returned cookie with useSession, then call the list endpoints, which
 * probe each listed address over TCP. The middleware list pairs the zk port with a port closed on
 * purpose, so one entry probes as ok and the other as exception. One test clears the permissions
 * property mid-test and restores it in a finally block so later tests keep baseComponent.
 */
package kd.bos.eye.api.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.stubs.SignInStubServer;
import kd.bos.util.ConfigurationUtil;

/**
 * CosmicEye sign-in (/eye/sso/login, /eye/cosmiceyeauth) and its component lists (/eye/listMiddleware, /eye/listDB),
 * against the sign-in stand-in; listed components are probed over TCP.
 */
class SsoLoginTest extends EyeTestBase {

    private static SignInStubServer signIn;
    private static int closedPort;

    @BeforeAll
    static void startSignIn() throws Exception {
        signIn = SignInStubServer.start(0);
        // The socket is closed as soon as its port is read, so nothing listens on closedPort and a
        // probe of it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ConfigurationUtil.setProperty("eye.sso.cosmiceye.auth", "http://127.0.0.1:" + signIn.getPort() + "/cosmiceye");
        // The pattern covers the loopback addresses that every configured endpoint uses.
        System.setProperty("eye.sso.cosmiceye.whitelist", "127.0.0.*");
        System.setProperty("stub.cosmiceye.tokens", "ce-token-1,ce-token-2");
        System.setProperty("stub.cosmiceye.permissions", "baseComponent");
        // Order matters: index 0 is zookeeper on a listening port, index 1 is redis on closedPort.
        System.setProperty("stub.cosmiceye.middlewares", "zookeeper@127.0.0.1:" + zk.getPort() + ",redis@127.0.0.1:" + closedPort);
        System.setProperty("stub.cosmiceye.dbs", "h2@127.0.0.1:" + port);
    }

    @AfterAll
    static void stopSignIn() throws Exception {
        signIn.shutdown();
    }

    @AfterEach
    void backToAdmin() throws Exception {
        login(INIT_USER, INIT_PASSWORD);
    }

    /**
     * Sends nested username and password plus client cosmiceye and the CosmicEye token; on code 0
     * it checks that the cookie is HttpOnly and adopts it as the session, and it returns the
     * parsed reply in every case.
     */
    private static JSONObject ssoLogin(String password, String ceToken) throws Exception {
        Map<String, Object> body = Map.of("auth", Map.of("username", INIT_USER, "password", password), "client", "cosmiceye", "token", ceToken);
        // Cleared so the request carries no earlier session.
        token = null;
        HttpResponse<String> rsp = call("POST", "/monitor/eye/sso/login", JSON.toJSONString(body), null);
        JSONObject json = JSON.parseObject(rsp.body());
        if (json.getIntValue("code") == 0) {
            assertTrue(rsp.headers().firstValue("Set-Cookie").orElseThrow().endsWith(";HttpOnly"));
            useSession(rsp);
        }
        return json;
    }

    @Test
    void ssoLoginGivesACosmiceyeSessionThatListsProbedComponents() throws Exception {
        // A wrong password fails with -1 even with a known token, and a right password with an
        // unknown token gives 401, so both checks must pass.
        assertEquals(-1, ssoLogin("wrong", "ce-token-1").getIntValue("code"));
        assertEquals(401, ssoLogin(INIT_PASSWORD, "unknown").getIntValue("code"));
        assertEquals(0, ssoLogin(INIT_PASSWORD, "ce-token-1").getIntValue("code"));
        // Sessions opened this way carry the $COSMICEYE suffix on their token.
        assertTrue(token.endsWith("$COSMICEYE"), token);

        JSONObject info = get("/monitor/eye/user/info").getJSONObject("data");
        assertEquals("cosmiceye", info.getString("loginType"));
        // The permission list comes back as a JSON array string built from the permissions
        // property.
        assertEquals("[\"baseComponent\"]", info.getString("userPermission"));

        JSONArray mw = get("/monitor/eye/listMiddleware").getJSONObject("data").getJSONArray("middlewaresList");
        assertEquals("ok", mw.getJSONObject(0).getString("status"), mw.toJSONString());
        assertEquals("exception", mw.getJSONObject(1).getString("status"), mw.toJSONString());
        assertEquals("ok", get("/monitor/eye/listDB").getJSONObject("data").getJSONArray("dbList").getJSONObject(0).getString("status"));

        // With no permissions granted, the same session is refused listDB with code 60010.
        System.setProperty("stub.cosmiceye.permissions", "");
        try {
            assertEquals(60010, get("/monitor/eye/listDB").getIntValue("code"));
        } finally {
            System.setProperty("stub.cosmiceye.permissions", "baseComponent");
        }
    }

    @Test
    void cosmiceyeTokenInTheUrlOpensASession() throws Exception {
        token = null;
        // An unknown URL token is refused in the HTTP status itself, not only in the body.
        assertEquals(401, call("GET", "/monitor/eye/cosmiceyeauth?token=unknown", null, null).statusCode());
        HttpResponse<String> rsp = call("GET", "/monitor/eye/cosmiceyeauth?token=ce-token-2", null, null);
        assertEquals(0, JSON.parseObject(rsp.body()).getIntValue("code"), rsp.body());
        assertTrue(rsp.headers().firstValue("Set-Cookie").orElseThrow().endsWith(";HttpOnly"));
        useSession(rsp);
        assertEquals("ok", get("/monitor/eye/listDB").getJSONObject("data").getJSONArray("dbList").getJSONObject(0).getString("status"));
    }
}
