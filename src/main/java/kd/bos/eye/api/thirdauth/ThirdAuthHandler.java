/*
 * Serves third-party logins to the monitor and the follow-up request that reads login details. A
 * request with no token parameter from an already authenticated caller gets JSON with cluster
 * settings. Any other request must carry user, role, source, token and context. Its token is
 * checked either by the default plugin or by a class named in a system property for that source.
 * On success it stores a session, sets the auth cookie and redirects to the home page. The static
 * locationPathMap links the two paths: a login writes it under its token, and the next details
 * request for that token removes the entry.
 */
package kd.bos.eye.api.thirdauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.auth.third.DefaultTokenCheckPlugin;
import kd.bos.eye.auth.third.TokenCheckPlugin;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

public class ThirdAuthHandler implements HttpHandler {

    private final Log logger = LogFactory.getLog(ThirdAuthHandler.class);

    /**
     * Shared instance; the handler keeps no per-request fields, only the static map below.
     */
    public static final ThirdAuthHandler instance = new ThirdAuthHandler();

    private static final String HOME_URL = "/monitor/eye/#/thirdAuth";

    /**
     * eg. monitor.auth.plugin.&lt;source&gt;=class;monitor.auth.plugin.&lt;source&gt;.url=url;
     */
    private static final String PLUGIN_PREFIX = "monitor.auth.plugin";
    private static final String MONITOR_AUTH_LOCATION_PATH = "monitor.auth.location.path";
    private static final String URL_SUFFIX = "url";
    private static final String DEFAULT_PLUGIN = "default";
    /**
     * Maps an auth token to the locationPath sent at login. An entry is removed only by a details
     * request for the same token, so a token that never makes one keeps its entry.
     */
    private static Map<String, String> locationPathMap = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);

        // A request carrying a token parameter always takes the login path, even if the caller is
        // already authenticated.
        if (!params.containsKey("token") && EyeAuther.check(exchange)) {
            String token = EyeAuther.getToken(exchange);
            ApiResponse<Object> apiResponse = new ApiResponse<>();
            Map<String, Object> data = new HashMap<>();
            data.put("clusterName", Instance.getClusterName());
            // Integer.getInteger gives null when EYE_HTTP_PORT is unset or not an integer.
            data.put("webPort", Integer.getInteger("EYE_HTTP_PORT"));
            data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "nothing").toLowerCase());
            data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
            // remove makes the path a one-time value, so a second details request gets null.
            data.put("locationPath", locationPathMap.remove(token));
            apiResponse.setCode(0);
            apiResponse.setData(data);
            apiResponse.setMsg("success");
            String json = JSONUtils.toString(apiResponse);
            writeJson(json, exchange, token);
            return;
        }
        AuthResponseInfo response = new AuthResponseInfo();
        AuthRequestInfo request = new AuthRequestInfo(params.get("user"), params.get("role"), params.get("source"),
                params.get("token"), params.get("context"));
        // Every failure below writes JSON with code "1" and ends the request.
        if (!request.isComplete()) {
            sendParamsError(response, exchange);
            return;
        }

        //check switch ,如果switch是默认值
        String plugin = System.getProperty(PLUGIN_PREFIX + "." + request.getSource(), DEFAULT_PLUGIN);
        // For example, source "abc" reads monitor.auth.plugin.abc, and an unset property falls
        // back to "default".
        if (plugin.equals(DEFAULT_PLUGIN)) {
            // Only the presence of monitor.auth.plugin.abc.url is checked here; this code passes
            // the parsed parameters, not the URL, to the plugin.
            String authUrl = System.getProperty(PLUGIN_PREFIX + "." + request.getSource() + "." + URL_SUFFIX);
            if (authUrl == null) {
                sendAuthUrlError(response, exchange);
                return;
            }
            TokenCheckPlugin tokenCheckPlugin = new DefaultTokenCheckPlugin();
            if (!tokenCheckPlugin.check(params)) {
                sendCheckError(response, exchange);
                return;
            }
        } else { //插件模式
            Class<?> tokenCheckPlugin;
            try {
                // The property value must be a fully qualified class name.
                tokenCheckPlugin = Class.forName(plugin);
            } catch (ClassNotFoundException e) {
                sendClassNotFoundError(response, exchange, e);
                return;
            }

            if (!checkByThridPlugin(tokenCheckPlugin, params)) {
               sendCheckError(response, exchange);
               return;
            }

        }

        // Stored only after verification passes, under the same token that success sets as the
        // auth cookie.
        String locationPath = params.get("locationPath");
        if (StringUtils.isNotEmpty(locationPath)) {
            locationPathMap.put(params.get("token"), locationPath);
        }
        success(exchange, request);
    }

    private void sendParamsError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
        response.setCode("1");
        response.setMessage(LangRes.get("ThirdAuthHandler_0", "Parameter Error"));
        String json = JSONUtils.toString(response);
        writeJson(json, exchange, null);
    }

    private void sendAuthUrlError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
        response.setCode("1");
        response.setMessage(LangRes.get("ThirdAuthHandler_1", "Token Verification HTTP Interface not configured"));
        String json = JSONUtils.toString(response);
        writeJson(json, exchange, null);
    }

    private void sendCheckError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
        response.setCode("1");
        response.setMessage(LangRes.get("ThirdAuthHandler_2", "Token Verification Failed"));
        String json = JSONUtils.toString(response);
        writeJson(json, exchange, null);
    }

    private void sendClassNotFoundError(AuthResponseInfo response, HttpExchange exchange, Exception e) throws IOException {
        response.setCode("1");
        response.setMessage(LangRes.get("ThirdAuthHandler_3", "Verification Plugin does not exist") + "Eeception: " + e);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange, null);
    }

    /**
     * Looks up a public check(Map) method and calls it on an instance made with the no-arg
     * constructor. Any exception gives false after logging, including a missing method, a failing
     * constructor, a non-Boolean result or a null result that fails unboxing.
     */
    private boolean checkByThridPlugin(Class<?> tokenCheckPlugin, Map<String, String> params) {
        boolean isSucceed = false;
        try {
            Method checkMethod = tokenCheckPlugin.getMethod("check", Map.class);
            isSucceed = (Boolean) checkMethod.invoke(tokenCheckPlugin.newInstance(), params);
        } catch (Exception e) {
            logger.error("Method invoke is fialed.", e);
        }
        return isSucceed;
    }

    /**
     * Replies with status 202 and a fixed body length. The CSRF header is added only for a
     * non-empty token, which only the details path passes.
     */
    protected void writeJson(String json, HttpExchange exchange, String token) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        if (StringUtils.isNotEmpty(token)) {
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        }
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The session is stored before the cookie and redirect are sent, so the session exists once
     * the client follows the redirect.
     */
    private void success(HttpExchange exchange, AuthRequestInfo request) throws IOException {
        writeSession(request);
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=" + request.getToken() + ";path=/;HttpOnly");
        // Strips leading whitespace, slashes and backslashes. For example, " //ierp" becomes
        // "ierp", giving Location "/ierp/monitor/eye/#/thirdAuth".
        String context = request.getContext() == null ? null : request.getContext().replaceFirst("^[\\s/\\\\]+", "");
        // A null or fully stripped context falls back to JETTY_CONTEXT, which defaults to "/ierp".
        String baseUrl = StringUtils.isEmpty(context) ? SystemProperties.getProperty("JETTY_CONTEXT", "/ierp") : "/" + context;
        exchange.getResponseHeaders().add("Location", baseUrl + HOME_URL);
        // A length of -1 sends the 302 with no body.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
        exchange.close();
    }

    private void writeSession(AuthRequestInfo request) {
        Map<String, String> info = new HashMap<>();
        // Each login gets a new random 32-character CSRF token, kept in the session under
        // "monitor-csrf-token".
        String csrfToken = StringUtils.randomWord(32);
        info.put("user", request.getUser());
        info.put("role", request.getRole());
        info.put("source", request.getSource());
        info.put("token", request.getToken());
        info.put("monitor-csrf-token", csrfToken);
        info.put("logintype", "ierp");
        info.put("isFirstLogin", "false");
        info.put("isExpired", "false");
        // The session is keyed by the third-party token, the same value set in the auth cookie.
        SessionStore.get().store(request.getToken(), info);
    }

}
