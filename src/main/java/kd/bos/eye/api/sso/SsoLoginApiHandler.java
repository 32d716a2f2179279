/*
 * Handles a POST single sign-on login: it parses the JSON body, checks the monitor username and
 * decoded password, then whether the client is enabled and whether the caller's IP is whitelisted
 * for it, and finally validates the token through CosmiceyeAuth. On success it stores a client
 * session under the formatted local token and returns that token as a cookie and csrf header.
 * Every outcome, including exceptions, is sent as a JSON body with HTTP 200. Operation log entries
 * are written only once the token check has run.
 */
package kd.bos.eye.api.sso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class SsoLoginApiHandler implements HttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /**
     * Shared singleton; it keeps no per-request fields, since all request data lives in locals of
     * handle.
     */
    public static final SsoLoginApiHandler instance = new SsoLoginApiHandler();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        // Declared outside the try so writeJson can still use it after the catch; it stays null
        // when a check fails before the token is read.
        String token = null;
        try {
            SsoRequeset request = ExchangeVueUtils.parsePostJson(exchange, SsoRequeset.class);
            Map auth = request.getAuth();
            // A non-string value makes the cast throw ClassCastException, which the catch below
            // turns into code -1.
            String userName = auth == null ? null : (String) auth.get("username");
            String passwd = auth == null ? null : (String) auth.get("password");
            if (auth == null || StringUtils.isEmpty(userName) || StringUtils.isEmpty(passwd)) {
                throw new IllegalArgumentException("auth message is null, access denied");
            }
            // The password arrives encoded and is decoded before it is compared with the
            // configured credentials.
            if (HealthCheckConfig.checkAuth(userName, Encrypters.decode(passwd))) {
                //2.获取client, 判断是否enable
                String client = request.getClient();
                if (WhitelistVerify.isClientEnable(client)) {
                    //3.获取请求IP，判断是否在白名单，
                    String clientRemoteIp = OpLogUtil.getRemoteHost(exchange);
                    if (WhitelistVerify.isClientWhite(client, clientRemoteIp)) {
                        //4.校验token， 成功则缓存session信息返回
                        token = request.getToken();
                        if (StringUtils.isEmpty(token)) {
                            response.setCode(1);
                            response.setData(null);
                            response.setMsg(LangRes.get("SsoLoginHandler_2", "Token is empty", new Object[0]));
                        } else {
                            CosmiceyeResponse rs = CosmiceyeAuth.get().auth(token);
                            if (rs != null) {
                                // Errcode 0 means success; any other errcode and its description
                                // are passed straight into the response.
                                if (rs.getErrcode() == 0) {
                                    //成功
                                    writeSession(token, client);
                                    response.setMsg("success");
                                    response.setCode(0);
                                    // The log records the client as the user name.
                                    OPLOGGER.opLog(addLoginLog(exchange, client, true));
                                } else {
                                    //失败
                                    response.setCode(rs.getErrcode());
                                    response.setMsg(rs.getDescription());
                                    OPLOGGER.opLog(addLoginLog(exchange, client, false));
                                }
                            } else {
                                //失败
                                response.setCode(1);
                                response.setMsg(LangRes.get("SsoLoginHandler_3", "Third-party authentication request exception", new Object[0]));
                                OPLOGGER.opLog(addLoginLog(exchange, client, false));
                            }
                        }
                    } else {
                        response.setCode(1);
                        response.setData(null);
                        response.setMsg(LangRes.get("SsoLoginHandler_1", "Third-party login is restricted by whitelist, request IP: {0}", new Object[]{clientRemoteIp}));
                    }
                } else {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(LangRes.get("SsoLoginHandler_0", "Third-party login is not enabled", new Object[0]));
                }
            } else {
                // Code -1 marks bad credentials or exceptions, while client, whitelist and token
                // failures use code 1 or the third-party errcode.
                response.setCode(-1);
                response.setMsg("[ERROR] access denied,user and password doesn't match,please check monitor configuration ");
            }
        } catch (Exception e) {
            response.setCode(-1);
            // Parse failures and the IllegalArgumentException for missing credentials also end
            // here.
            response.setMsg("SsoLogin exception, message: " + e.getMessage());
        }
        String str = JSONUtils.toString(response);
        // 会话存于 token$COSMICEYE 下：仅登录成功时以该 token 写 cookie 与 csrf 头
        writeJson(str, exchange, response.getCode() == 0 ? CosmiceyeAuth.get().formatLocalToken(token) : null);
    }

    /**
     * The session key is the same formatted token that handle later gives writeJson, so the cookie
     * matches the stored session.
     */
    private void writeSession(String token, String client) {
        String localToken = CosmiceyeAuth.get().formatLocalToken(token);
        EyeAuther.createClientSession(localToken, client);
    }

    private OpLogEntity addLoginLog(HttpExchange exchange, String user, boolean isSuccess) {
        OpLogEntity opLogEntity = new OpLogEntity();
        // The id comes from the database id generator for the operation log table.
        opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));
        opLogEntity.setUserName(user);
        opLogEntity.setOpTime(LocalDateTime.now());
        opLogEntity.setClientIp(OpLogUtil.getRemoteHost(exchange));
        opLogEntity.setOpType(OpType.EXECUTE.getTypeDescription());
        opLogEntity.setOpObject("登录");
        if (isSuccess) {
            opLogEntity.setDescription("登录成功");
        } else {
            opLogEntity.setDescription("登录失败");
        }
        return opLogEntity;
    }

    //写出JSON响应，token非空时附带cookie与csrf头
    protected void writeJson(String str, HttpExchange exchange, String token) throws IOException {
        // The length must count bytes, not characters: a two-character Chinese message is six
        // bytes in UTF-8.
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        // When the token is null or empty, only the JSON body is sent, with no cookie or csrf
        // header.
        if (StringUtils.isNotEmpty(token)) {
            exchange.getResponseHeaders().add("Set-Cookie", getSafetyToken(token));
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        }
        // Headers must be complete before this call, because headers added afterwards are not
        // sent.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String getSafetyToken(String token) {
        String safetyToken;
        // Boolean.getBoolean reads a JVM system property and is true only for the value "true",
        // ignoring case; with -Dmonitor.add.securehttponly.enable=true and token tok this builds
        // AUTH_TOKEN=tok;path=/;secure;HttpOnly.
        if (Boolean.getBoolean("monitor.add.securehttponly.enable")) {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";" + "path=/" + ";" + "secure" + ";" + "HttpOnly";
        } else {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";" + "path=/" + ";" + "HttpOnly";
        }
        return safetyToken;
    }


}
