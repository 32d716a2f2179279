/*
 * Handles a single-sign-on HTTP request. It takes a token from the query string or the auth cookie
 * and checks it against the session store. On a miss it asks CosmiceyeAuth to verify the token and
 * registers a client session. On success it sets the formatted token as an HttpOnly cookie and
 * writes JSON with cluster and runtime settings plus a CSRF header. A missing or rejected token
 * gets a 401 JSON error instead.
 */
package kd.bos.eye.api.sso.cosmiceye;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.thirdauth.AuthResponseInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class CosmiceyeAuthHandler implements HttpHandler {

    private final Log logger = LogFactory.getLog(CosmiceyeAuthHandler.class);
    /**
     * Single shared instance; handle keeps no per-request fields, so one object can serve every
     * exchange.
     */
    public static final CosmiceyeAuthHandler instance = new CosmiceyeAuthHandler();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        AuthResponseInfo response = new AuthResponseInfo();


        // Empty means no token; the branches below replace it only when at least one source is
        // non-empty.
        String token = "";
        //params token 和 cookie token
        String paramsToken = params.get("token");
        String cookieToken = EyeAuther.getToken(exchange);
        if (StringUtils.isNotEmpty(cookieToken) && StringUtils.isNotEmpty(paramsToken)) {
            // Example: cookie "abc$COSMICEYE" and param "abc" means the cookie starts with the
            // param, so the cookie value wins; with param "xyz" there is no prefix match and the
            // param wins instead.
            if (cookieToken.startsWith(paramsToken)) {
                //以cookie token 为准
                token = cookieToken;
            } else {
                //以params token为准
                token = paramsToken;
            }
        } else if (StringUtils.isNotEmpty(cookieToken) && StringUtils.isEmpty(paramsToken)) {
            token = cookieToken;
        } else if (StringUtils.isEmpty(cookieToken) && StringUtils.isNotEmpty(paramsToken)) {
            token = paramsToken;
        }

        // Neither source supplied a token, so the request ends here with the parameter error.
        if (StringUtils.isEmpty(token)) {
            this.sendParamsError(response, exchange);
            return;
        }

        /*
          local token: hashoffff$COSMICEYE
          cosmic token: hashoffff
         */
        String formatToken = CosmiceyeAuth.get().formatLocalToken(token);
        // An existing session for the formatted token skips remote verification; otherwise the raw
        // token is sent to CosmiceyeAuth, and a session is created only when the result is
        // non-null with errcode 0.
        if (!SessionStore.get().exists(formatToken)) {
            CosmiceyeResponse rs = CosmiceyeAuth.get().auth(token);
            if (rs == null || rs.getErrcode() != 0) {
                this.sendCheckError(response, exchange);
                return;
            }
            EyeAuther.createClientSession(formatToken, SsoClients.COSMICEYE.getName());
        }

        // The cookie carries the formatted token, so later requests can reach the session lookup
        // through the cookie branch.
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=" + formatToken + ";path=/;HttpOnly");

        //响应消息
        this.success(exchange, formatToken);
    }

    /**
     * Both error writers set code "1", send 401 and close the exchange, so callers must return
     * right after calling them.
     */
    private void sendParamsError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
        response.setCode("1");
        response.setMessage(LangRes.get("ThirdAuthHandler_0", "Parameter Error"));
        String str = JSONUtils.toString(response);
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        exchange.sendResponseHeaders(401, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void sendCheckError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
        response.setCode("1");
        response.setMessage(LangRes.get("ThirdAuthHandler_2", "Token Verification Failed"));
        String str = JSONUtils.toString(response);
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        exchange.sendResponseHeaders(401, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Replies with status 202 rather than 200. The CSRF header is derived from the token and added
     * only when one is given. All headers must be set before sendResponseHeaders, which fixes the
     * body length to the byte count.
     */
    protected void writeJson(String str, HttpExchange exchange, String token) throws IOException {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        //返回csrf token
        if (StringUtils.isNotEmpty(token)) {
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        }
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void success(HttpExchange exchange, String token) throws IOException {
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        //返回集群名称
        Map<String, Object> data = new HashMap<>();
        data.put("clusterName", Instance.getClusterName());
        // Integer.getInteger returns null when EYE_HTTP_PORT is unset or not an integer, so
        // webPort may be null in the map.
        data.put("webPort", Integer.getInteger("EYE_HTTP_PORT"));
        // 返回circuitbreaker
        data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "nothing").toLowerCase());

        //返回traceType
        data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());

        apiResponse.setCode(0);
        apiResponse.setData(data);
        apiResponse.setMsg("success");
        String str = JSONUtils.toString(apiResponse);
        this.writeJson(str, exchange, token);
    }

}
