/*
 * Base for the monitor's HTTP handlers: handle runs authentication and permission checks on each
 * request and passes it to the subclass's handle0 only when they succeed; otherwise it writes a
 * JSON error or a redirect. Each request first gets a new RequestContext with a fresh trace id and
 * a per-thread login flag, and the thread's ThreadTruck is closed when handling ends. Tokens tied
 * to a Cosmiceye session or ending in $COSMICEYE go through the Cosmiceye checks. All other
 * requests go through local permission, CSRF and new-user checks. Helpers read escaped query
 * parameters and write UTF-8 responses.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.JSONUtils;

/**
 * 后台监控请求处理的基类
 *
 */
public abstract class AbstractHttpHandler implements HttpHandler {

    protected static String getToken(HttpExchange exchange) {
        return EyeAuther.getToken(exchange);
    }

    /**
     * 实现Token及权限的校验
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            //创建后台上下文环境requestContext
            creatMonitorRequestContext();
            ThreadTruck.put("monitor-requestContext-login", true);
            // 设置语言环境
            LangContext.setLangContext(exchange);

            // Default login kind. It stays in force for unknown tokens without the $COSMICEYE
            // suffix and for requests let through without a token.
            String logintype = "ierp";
            String token = EyeAuther.getToken(exchange);
            //1.校验是否有token
            if(token != null) {
                // A token unknown to the session store is treated as Cosmiceye only by its suffix.
                // A known token takes the login kind stored with its session.
                if(!SessionStore.get().exists(token)) {
                    //1.1.判断token是否是外部用户的token（设置外部用户token的规则：外部用户+$COSMICEYE）
                    if(token.endsWith("$COSMICEYE")) {
                        logintype = SsoClients.COSMICEYE.getName();
                    }
                }else {
                    Map<String, String> info = SessionStore.get().get(token);
                    logintype = info.get("logintype");
                }
            }else {
                // Without a token, the request continues only when checkSkip allows it, and it
                // then goes through the local permission checks.
                if(!EyeAuther.checkSkip(exchange)) {
                    //2.没有token时返回提示
                    noToken(exchange);
                    return;
                }
            }

            if(logintype.equals(SsoClients.COSMICEYE.getName())) {
                // When there is no valid Cosmiceye session, the token is checked remotely. Errcode
                // 0 creates a local session, and 401 ends the request with code 60009. A null
                // response or any other errcode falls through to the permission check below.
                if(!checkCosmiceyeToken(exchange)) {//校验有效会话有没有过期
                    CosmiceyeResponse cosmiceyeResponse = CosmiceyeAuth.get().auth(token);
                    if (cosmiceyeResponse != null) {
                        if(cosmiceyeResponse.getErrcode() == 0) {
                            String localToken = CosmiceyeAuth.get().formatLocalToken(token);
                            EyeAuther.createClientSession(localToken,SsoClients.COSMICEYE.getName());
                        }else if (cosmiceyeResponse.getErrcode() == 401) {
                            noCosmiceyeAuth(exchange);
                            return;
                        }
                    }
                }

                // A permission denial here yields code 60010, distinct from 60009 for a failed
                // token check.
                if(checkCosmiceyeAuth(exchange)) {
                    handle0(exchange);
                }else {
                    //返回前端错误提示
                    noCosmiceyePermission(exchange);
                }
            }
            //校验权限
            else if(checkAuth(exchange)) {
                //校验CSRF防重放攻击
                if(!checkCSRF(exchange)) {
                    // A failed CSRF check takes precedence over the new-user check below. Both
                    // answer with code 50009 and differ only in msg.
                    attackByCSRF(exchange);
                }
                //如果是新增用户，要弹框提示修改密码
                else if(checkNewUser(exchange)) {
                    noModifyNewUserPassword(exchange);
                }else {
                    handle0(exchange);
                }
            }else {
                //3.无权限
                noPermission(exchange);
            }

        }finally {
            // Closes the thread's ThreadTruck on every exit, including the early returns and
            // thrown exceptions.
            ThreadTruck.current().close();
        }
    }

    private void creatMonitorRequestContext() {
        String traceId = TraceIdUtil.createTraceIdString();
        RequestContext requestContext = RequestContext.create(true);
        requestContext.setTraceId(traceId);
        requestContext.setUserAgent("Monitor");
        requestContext.setClient("Monitor");
        RequestContextThreadBinder.bind(requestContext);
    }

    /**
     * Replaces the trace id of the thread's current context and binds it again. Does nothing when
     * no context is bound.
     */
    public void resetMonitorRequestContext(String traceId) {
        RequestContext requestContext = RequestContext.get();
        if(requestContext!=null) {
            requestContext.setTraceId(traceId);
            RequestContextThreadBinder.bind(requestContext);
        }
    }

    private void noCosmiceyeAuth(HttpExchange exchange) throws IOException {
        HashMap<Object, Object> map = new HashMap<>(2);
        // Only the data map carries the message; the response msg is left unset.
        map.put("code", 60009);
        map.put("msg", "No permission");
        ApiResponse response = new ApiResponse();
        response.setCode(60009);
        response.setData(map);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private void noCosmiceyePermission(HttpExchange exchange) throws IOException {
        HashMap<Object, Object> map = new HashMap<>(2);
        map.put("code", 60010);
        map.put("msg", "No permission");
        ApiResponse response = new ApiResponse();
        response.setCode(60010);
        response.setData(map);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private void noToken(HttpExchange exchange) throws IOException {
        HashMap<Object, Object> map = new HashMap<>(2);
        map.put("code", 50009);
        map.put("msg", "No token");
        ApiResponse response = new ApiResponse();
        response.setCode(50009);
        response.setMsg("No token");
        response.setData(map);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private void noPermission(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getPath();
        // Page requests are redirected instead of getting JSON. The tc page goes to the login page
        // with tc as the redirect target, and the thread dump pages go one level up.
        if(uri.endsWith("/eye/tc/") || uri.endsWith("/eye/tc")) {
            ExchangeVueUtils.redirect(exchange,"/monitor/eye/#/login?redirect=%2Ftc");
        }else if(uri.contains("eye/newthreaddump") || uri.contains("eye/ShowThreadDumpInfo")) {
            ExchangeVueUtils.redirect(exchange,"../");
        }else {
            HashMap<Object, Object> map = new HashMap<>(2);
            map.put("code", 50009);
            map.put("msg", "No permission");
            ApiResponse response = new ApiResponse();
            response.setCode(50009);
            response.setMsg("No permission");
            response.setData(map);
            String json = JSONUtils.toString(response);
            writeJson(json, exchange);
        }
    }

    private void attackByCSRF(HttpExchange exchange) throws IOException {
        //返回前端错误提示
        ApiResponse response = new ApiResponse();
        response.setCode(50009);
        response.setMsg("attack by CSRF!");
        response.setData(null);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private void noModifyNewUserPassword(HttpExchange exchange) throws IOException {
        //返回前端错误提示
        ApiResponse response = new ApiResponse();
        response.setCode(50009);
        response.setMsg("提示：新用户未修改密码，请修改密码后再操作!");
        response.setData(null);
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private boolean checkNewUser(HttpExchange exchange) {
        return EyeAuther.checkNewUser(exchange);
    }

    private boolean checkAuth(HttpExchange exchange) {
        return EyeAuther.check(exchange);
    }

    private boolean checkCosmiceyeToken(HttpExchange exchange) throws IOException {
        return EyeAuther.checkCosmiceyeToken(exchange);
    }

    private boolean checkCosmiceyeAuth(HttpExchange exchange) throws IOException {
        return EyeAuther.checkCosmiceyeAuth(exchange);
    }

    private boolean checkCSRF(HttpExchange exchange) {
        return EyeAuther.checkCSRFToken(exchange);
    }

    /**
     * 实现非登录命令的处理
     */
    protected abstract void handle0(HttpExchange exchange) throws IOException;

    /**
     * 获取url拼接的请求参数，并对参数值做XSS转义
     * @param rawQuery true:直接取query的原文(getRawQuery)，用于兼容前端未做URLEncode编码的GET请求
     * <br>false:走标准的url传参方式,对url进行标准的解析(getQuery)
     * @return 参数Map
     */
    protected Map<String, String> getParams(HttpExchange exchange, boolean rawQuery) {
        URI uri = exchange.getRequestURI();
        // The raw query keeps percent-escapes undecoded: a=%3C stays %3C before escaping, while
        // getQuery would decode it to <.
        String query = rawQuery ? uri.getRawQuery() : uri.getQuery();
        Map<String, String> params = EyeUriQuery.toMap(query);
        //对前端传入的参数做XSS防攻击处理
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Every value is replaced by its escaped form, so callers receive only escaped values.
            params.put(param.getKey(), cleanXSSParam(param.getValue()));
        }
        return params;
    }

    //XSS攻击，前端参数转义处理，例如：<script>alert(1)</script> -> &lt;script&gt;alert(1)&lt;/script&gt;
    protected String cleanXSSParam(String value) {
        String cleanValue = value;
        // replaceAll takes a regex, but none of these four patterns has a special meaning. & is
        // not escaped, so a"<b becomes a&quot;&lt;b and existing entities pass through unchanged.
        // value must not be null.
        cleanValue = cleanValue.replaceAll("\"", "&quot;");
        cleanValue = cleanValue.replaceAll("\'", "&#39;");
        cleanValue = cleanValue.replaceAll("<", "&lt;");
        cleanValue = cleanValue.replaceAll(">", "&gt;");
        return cleanValue;
    }

    //XSS攻击，前端返回参数转义处理，例如：<script>alert(1)</script>
    protected String cleanXSSResponse(String value) {
        String cleanValue = value;
        // Only the literal lowercase tags <script> and </script> are rewritten; everything else is
        // returned unchanged.
        cleanValue = cleanValue.replaceAll("<script>", "&lt;script&gt;").replaceAll("</script>", "&lt;/script&gt;");
        return cleanValue;
    }

    /**
     * 响应请求数据为Json(即浏览器响应前端时返回数据)
     * @param body json字符串
     * @param exchange 请求
     */
    protected void writeJson(String body, HttpExchange exchange) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The length is the UTF-8 byte count, not the character count; most characters of the
        // Chinese new-user message take three bytes each. The status is always 202.
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response, so each exchange can be written only once.
        exchange.close();
    }

    /**
     * 响应请求数据为Html
     * @param body html格式字符串
     * @param exchange 请求
     */
    protected void writeHtml(String body, HttpExchange exchange) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // Same as writeJson apart from the content type: status 202 and a byte-exact length.
        exchange.sendResponseHeaders(202, bytes.length);

        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
