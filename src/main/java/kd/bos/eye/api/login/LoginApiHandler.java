/*
 * Handles the monitor console's login POST. It parses a JSON username and password and
 * HTML-escapes both. It then checks, in order, that neither is empty, an optional captcha taken
 * from the verifyCode cookie, and the decrypted password together with lock and expiry state
 * through EyeAuther. On success it issues a token, returns cluster and runtime settings, rewrites
 * a stored password that is not yet PBKDF2, and logs the operation. On failure it reports the
 * cached error count. Every outcome is sent as JSON with status 202, and cookie and CSRF headers
 * are added only when a token was issued.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.db.DB;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LoginApiHandler implements HttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * One shared instance serves all requests; it has only static final fields, so calls share no
     * per-request state.
     */
    public static final LoginApiHandler instance = new LoginApiHandler();

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again; for example "a<b" becomes "a&lt;b". The password goes through this too, so any of
     * these characters are checked in their escaped form.
     */
    private String xssClean(String value) {
        if (value != null) {
            return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
                    .replaceAll("\"", "&quot;").replaceAll("'", "&ocirc;");
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            ThreadTruck.put("monitor-requestContext-login", true);
            LangContext.setLangContext(exchange);
            // Captcha checking stays on unless this property is set to something
            // Boolean.parseBoolean does not read as true.
            String verifyCodeEnableValue = System.getProperty("monitor.verifyCode.enable", "true");
            // This user is exempt from the password-expiry check further down.
            String initUser = System.getProperty("monitor.user");
            boolean verifyCodeEnable = Boolean.parseBoolean(verifyCodeEnableValue);
            ApiResponse<Object> response = new ApiResponse<>();
            // Stays null on every path except the successful one, which makes writeJson skip the
            // cookie and CSRF headers.
            String token = null;
            try {
                UserRequeset request = ExchangeVueUtils.parsePostJson(exchange, UserRequeset.class);
                String user = request.getUsername();
                user = this.xssClean(user);
                // 实际处理中使用的密码，此处要解密
                String password = request.getPassword();
                password = this.xssClean(password);
                if (StringUtils.isEmpty(user)) {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(LangRes.get("LoginHandler_0", "Username is empty"));
                } else if (StringUtils.isEmpty(password)) {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(LangRes.get("LoginHandler_1", "Password is empty"));
                } else if (verifyCodeEnable
                        && !VerifyCodeHandler.checkVerifyCode(getVerifyCode(exchange), request.getLoginId())) {
                    // A captcha failure is reported before any password check; it returns the
                    // current error count and writes no operation log.
                    response.setCode(1);
                    int errorTimes = getErrorTimes(user);
                    response.setData(errorTimes);
                    response.setMsg(LangRes.get("LoginHandler_4", "Incorrect captcha"));
                } else {
                    // The decrypted value, not the received one, is used for authentication, token
                    // creation and the password rewrite.
                    String decryptPassword = MonitorLoginUtils.getDecryptPassword(user, password);
                    // A correct password on a locked account falls into the same failure branch as
                    // a wrong password.
                    if (EyeAuther.checkUser(user, decryptPassword) && !EyeAuther.isLocked(user)) {
                        Map<String, Object> data = new HashMap<>();
                        // An expired password returns code 1 with no token and no operation log.
                        if (!user.equals(initUser) && EyeAuther.isExpirePassword(user)) {
                            response.setMsg(LangRes.get("LoginHandler_6", "User password has expired"));
                            response.setCode(1);
                        } else {
                            // user / role fontEnd
                            token = writeSession(user, decryptPassword);
                            // Integer.getInteger yields null when the property is absent or not
                            // numeric, so webPort may be null in the returned data.
                            Integer webPort = Integer.getInteger("EYE_HTTP_PORT");
                            data.put("clusterName", Instance.getClusterName());
                            data.put("webPort", webPort);
                            data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "armor").toLowerCase());
                            // trace type
                            data.put("traceType",
                                    System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
                            response.setMsg("success");
                            response.setCode(0);
                            response.setData(data);
                            // 登录成功之后，将明文密码换成密文
                            this.editUserPassword(user, decryptPassword);
                            // operation log
                            OPLOGGER.opLog(this.addLoginLog(exchange, user, true));
                        }
                    } else {
                        // 没找到
                        response.setMsg(
                                LangRes.get("LoginHandler_3", "User does not exist or password is incorrect"));
                        response.setCode(1);
                        // The count shown to the front end is read from the same cache entry that
                        // getErrorTimes uses.
                        int errorTimes = getErrorTimes(user);
                        response.setData(errorTimes);
                        boolean forbidden = EyeAuther.isForbidden(user);
                        if (forbidden) {
                            response.setMsg(
                                    LangRes.get("LoginHandler_5",
                                            "User: {0} has reached {1} login attempts, the account is locked, please try again in 30 minutes",
                                            user, errorTimes));
                        }
                        // When the account is forbidden this sets the same lock message again, so
                        // the final text is the lock notice.
                        changeTips(forbidden, response, user, errorTimes);
                        // operation log
                        OPLOGGER.opLog(this.addLoginLog(exchange, user, false));
                    }
                }
            } catch (Exception e) {
                // Any exception, including a malformed JSON body, gives code -1, while codes 0 and
                // 1 mean success and rejection; a response is still written below.
                response.setCode(-1);
                response.setMsg("login exception, message: " + e.getMessage());
            }
            String json = JSONUtils.toString(response);
            writeJson(json, exchange, token);
        } finally {
            // Runs even if writeJson throws, clearing the thread-scoped data that was set at the
            // start.
            ThreadTruck.current().close();
        }

    }

    /**
     * The two log entries differ only in their description; the id comes from DB.genLongId keyed
     * by the operation-log table name.
     */
    private OpLogEntity addLoginLog(HttpExchange exchange, String user, boolean isSuccess) {
        OpLogEntity opLogEntity = new OpLogEntity();
        opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));
        opLogEntity.setUserName(user);
        opLogEntity.setOpTime(LocalDateTime.now());
        opLogEntity.setClientIp(OpLogUtil.getRemoteHost(exchange));
        opLogEntity.setOpType(OpType.EXECUTE.getTypeDescription());
        opLogEntity.setOpObject(LangRes.get("LoginApiHandler_0", "登录"));
        if (isSuccess) {
            opLogEntity.setDescription(LangRes.get("LoginApiHandler_1", "登录成功"));
        } else {
            opLogEntity.setDescription(LangRes.get("LoginApiHandler_2", "登录失败"));
        }
        return opLogEntity;
    }

    // 查看错误的登录次数
    private int getErrorTimes(String userName) {
        // The count is stored as a string under the key "monitor-forbidden-account-" plus the user
        // name, with the user name as the field; missing or empty means 0, so "3" becomes 3. A
        // non-numeric value throws, and handle turns that into code -1.
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-forbidden-account-" + userName;
        String oldNum = (String) cache.get(key, userName);
        if (StringUtils.isEmpty(oldNum)) {
            return 0;
        }
        return Integer.parseInt(oldNum);
    }

    // 根据账号限制次数限制更改前端提示
    private void changeTips(boolean forbidden, ApiResponse<Object> response, String user, int errorTimes) {
        // Sets the lock message only when forbidden and otherwise leaves the message the caller
        // set.
        if (forbidden) {
            response.setMsg(
                    LangRes.get("LoginHandler_5",
                            "User: {0} has reached {1} login attempts, the account is locked, please try again in 30 minutes",
                            user, errorTimes));
        }
    }

    /**
     * Token creation is delegated entirely to EyeAuther; the returned token later becomes the
     * cookie value.
     */
    private String writeSession(String user, String password) {
        return EyeAuther.newToken(user, password);
    }

    protected void writeJson(String str, HttpExchange exchange, String token) throws IOException {
        // The length is taken from the UTF-8 bytes, not the characters, so the declared body
        // length matches non-ASCII text.
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        if (StringUtils.isNotEmpty(token)) {
            // cookie过期时间 无
            exchange.getResponseHeaders().add("Set-Cookie", this.getSafetyToken(token));
            // The CSRF token is derived from the auth token and sent as a header, alongside the
            // HttpOnly cookie.
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        }
        // Every outcome uses status 202, so clients must tell them apart by the code field in the
        // body; closing after the write ends the exchange.
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String getSafetyToken(String token) {
        String safetyToken;
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; the
        // secure attribute then limits the cookie to HTTPS.
        if (Boolean.getBoolean("monitor.add.securehttponly.enable")) {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";path=/;secure;HttpOnly";
        } else {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";path=/;HttpOnly";
        }
        return safetyToken;
    }

    private String getVerifyCode(HttpExchange exchange) {
        // 从http请求中取出cookie
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        // Returns the text after the first '=' of the first cookie containing "verifyCode"; for
        // "a=1; verifyCode=XY12" that is "XY12". A missing header or cookie returns "ERROR", which
        // is passed to checkVerifyCode.
        if (StringUtils.isNotEmpty(cookies)) {
            String[] strings = cookies.split(";");
            for (String item : strings) {
                if (item.contains("verifyCode")) {
                    String[] split = item.split("=");
                    return split[1];
                }
            }
        }
        return "ERROR";
    }

    /**
     * 将登录成功的账号密码再次修改，使密码在数据库再次以密文存储
     *
     * @param userName
     * @param password
     */
    private void editUserPassword(String userName, String password) {
        String model = System.getProperty("monitor.dev.model");
        // Does nothing when no database is configured or when the dev model property is "debug".
        if (!DBHelper.dbIsConfigured() || "debug".equals(model)) {
            return;
        }
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        // Only a stored password that is not already PBKDF2 is rewritten; an unknown user is
        // skipped.
        if (user == null || PBKDF2Util.isEncryptByPbkdf2(user.getUserPassword())) {
            return;
        }
        // All other stored fields are copied unchanged, so the edit changes only the password.
        UserRequest userRequest = new UserRequest();
        userRequest.setId(user.getId());
        userRequest.setUserName(user.getUserName());
        userRequest.setUserPassword(password);
        userRequest.setExpireDate(user.getExpireDate());
        userRequest.setUserDescription(user.getUserDescription());
        userRequest.setUserRole(user.getUserRole());
        userRequest.setUserSource(user.getUserSource());
        userDao.editUser(userRequest);
    }

}
