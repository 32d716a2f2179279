/*
 * Tells the front end whether the auth cookie names a live session. hasToken is false when there
 * is no token or the SessionStore does not hold it, and true otherwise. Every reply is code 0 with
 * status 202.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

public class TokenHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ApiResponse<Object> apiResponse = new ApiResponse<>();

        Map<String, Object> data = new HashMap<>();
        String cookieToken = EyeAuther.getToken(exchange);
        // Without a token the reply is the same as for an unknown token, sent early without
        // touching the SessionStore.
        if (cookieToken == null) {
            data.put("hasToken", false);
            apiResponse.setCode(0);
            apiResponse.setData(data);
            apiResponse.setMsg("success");
            String str = JSONUtils.toString(apiResponse);
            this.writeJson(str, exchange);
            return;
        }

        if (SessionStore.get().exists(cookieToken)) {
            data.put("hasToken", true);
        } else {
            data.put("hasToken", false);
        }
        apiResponse.setCode(0);
        apiResponse.setData(data);
        apiResponse.setMsg("success");

        String str = JSONUtils.toString(apiResponse);
        this.writeJson(str, exchange);

    }

    /**
     * Writes the JSON with status 202 and a fixed length, then closes the exchange.
     */
    private void writeJson(String str, HttpExchange exchange) throws IOException {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
