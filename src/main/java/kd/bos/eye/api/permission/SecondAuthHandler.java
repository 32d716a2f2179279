/*
 * Re-verifies the logged-in user's password before a sensitive action. The user name comes from
 * the session bound to the request token, the posted password is decrypted with that user name,
 * and EyeAuther checks the pair. The reply is a plain map with code, data and msg, where
 * data.authType is "1" on a match and "0" otherwise.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.util.JSONUtils;

/**
 * 重要操作二次校验服务：校验当前登录用户再次输入的密码，
 *  authType 0:校验失败
 *  authType 1:校验成功
 */
public class SecondAuthHandler extends AbstractHttpHandler {

    private static final String AUTH_FAILED = "0";
    private static final String AUTH_SUCCESS = "1";
    private static final String AUTH_OVER_TIMES = "2";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException{
        Map<String,Object> response = new HashMap<>(4);
        try {
            Map<String,String> params = ExchangeVueUtils.parseParameters(exchange);
            String password = params.get("password");

            String token = this.getToken(exchange);
            Map<String, String> userInfo = SessionStore.get().get(token);
            String user = userInfo.get("user");
            String decryptPassword = MonitorLoginUtils.getDecryptPassword(user, password);

            // The value defaults to failure, so only a passing check changes it, and a mismatch
            // still answers with code 0.
            String authType = AUTH_FAILED;
            if (EyeAuther.checkUser(user, decryptPassword)) {
                authType = AUTH_SUCCESS;
            }

            Map<String,String> authData = new HashMap<>(2);
            authData.put("authType", authType);
            response.put("code", 0);
            response.put("data", authData);
            response.put("msg", "success");
        } catch (Exception e) {
            // Any exception gives code -1 with null data and the exception message, so clients
            // must check code before reading authType.
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        this.writeJson(JSONUtils.toString(response), exchange);
    }
}
