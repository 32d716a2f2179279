/*
 * Drives the login endpoints through the EyeTestBase helpers (get, loginCall, useSession, login),
 * which share the static token and csrfToken fields as the current session. Tests log out, clear
 * token or forge csrfToken, so an after-each login as the initial user restores a working session
 * for the next test. The session test expects hasToken to be true on entry.
 */
package kd.bos.eye.api.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;
import kd.bos.eye.auth.SessionStore;

/**
 * The login page's jobs: captcha, public key, login, session check, user info, logout.
 */
class LoginApiHandlerTest extends EyeTestBase {

    @AfterEach
    void backToAdmin() throws Exception {
        // Restores the shared token and CSRF token that a test may have ended or forged.
        login(INIT_USER, INIT_PASSWORD);
    }

    @Test
    void captchaAndPublicKeyServeTheLoginPage() throws Exception {
        JSONObject captcha = get("/monitor/eye/verifyCode").getJSONObject("data");
        assertTrue(captcha.getBooleanValue("enable"));
        // The whole code string is the failure message, so a mismatch shows what came back.
        assertTrue(captcha.getString("code").startsWith("data:image/jpeg;base64,/9j/"), captcha.getString("code"));
        assertFalse(captcha.getString("loginId").isEmpty());
        assertTrue(get("/monitor/eye/getPublicKey?userName=admin").getJSONObject("data").getString("publicKey").startsWith("MII"));
        // Without a userName the endpoint answers code -1 instead of a key.
        assertEquals(-1, get("/monitor/eye/getPublicKey").getIntValue("code"));
    }

    @Test
    void loginOpensASessionThatLogoutEnds() throws Exception {
        assertTrue(get("/monitor/eye/hasToken").getJSONObject("data").getBooleanValue("hasToken"));
        JSONObject info = get("/monitor/eye/user/info").getJSONObject("data");
        assertEquals("admin", info.getString("username"));
        assertEquals("ierp", info.getString("loginType"));

        // After logout the same token still gets sent, so hasToken is false and user info gives
        // 50009 "No permission"; sending no token at all gives "No token" instead.
        assertEquals(0, get("/monitor/eye/loginout").getIntValue("code"));
        assertFalse(get("/monitor/eye/hasToken").getJSONObject("data").getBooleanValue("hasToken"));
        JSONObject refused = get("/monitor/eye/user/info");
        assertEquals(50009, refused.getIntValue("code"));
        assertEquals("No permission", refused.getString("msg"));
        token = null;
        assertEquals("No token", get("/monitor/eye/user/info").getString("msg"));
    }

    @Test
    void sessionCookieIsHttpOnlyAndTheSessionKeepsNoPlainPassword() throws Exception {
        // The third argument carries the captcha code; here none is sent.
        HttpResponse<String> rsp = loginCall(INIT_USER, INIT_PASSWORD, null);
        assertTrue(rsp.headers().firstValue("Set-Cookie").orElseThrow().endsWith(";path=/;HttpOnly"));
        useSession(rsp);
        // Reads the stored session straight from SessionStore; its password entry must not equal
        // the plain password.
        assertNotEquals(INIT_PASSWORD, SessionStore.get().get(token).get("password"));
    }

    @Test
    void wrongCaptchaEmptyPasswordAndWrongPasswordAreRefused() throws Exception {
        assertEquals("Incorrect captcha", JSON.parseObject(loginCall(INIT_USER, INIT_PASSWORD, "0000").body()).getString("msg"));
        assertEquals("Password is empty", JSON.parseObject(loginCall(INIT_USER, "", null).body()).getString("msg"));
        // An unknown user gets code 1 and the same message a wrong password would get, so the
        // reply does not say which part failed.
        JSONObject wrong = JSON.parseObject(loginCall("nosuchuser", "whatever", null).body());
        assertEquals(1, wrong.getIntValue("code"));
        assertEquals("User does not exist or password is incorrect", wrong.getString("msg"));
    }

    @Test
    void csrfTokenIsRequired() throws Exception {
        // A valid session token with a wrong CSRF token is refused; the after-each login brings
        // back a real one.
        csrfToken = "forged";
        assertEquals("attack by CSRF!", get("/monitor/eye/user/info").getString("msg"));
    }
}
