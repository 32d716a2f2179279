/*
 * Logs the caller out. It reads the user name from the session the auth cookie points to, then
 * removes that session and any session named by the KD_MONITOR_SESSION cookie. It expires the auth
 * cookie, writes a logout operation log and answers success. Request handling runs through
 * AbstractHttpHandler's handle0 hook, with its getToken and writeJson helpers.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;

import kd.bos.db.DB;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LoginoutApiHandler extends AbstractHttpHandler {

    public static final LoginoutApiHandler instance = new LoginoutApiHandler();

    /**
     * Cookie name whose value is also removed from the SessionStore as a session key.
     */
    public static final String SESSIONKEY = "KD_MONITOR_SESSION";
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {

        // This handler has no failure branch; the reply is always code 0 with no data.
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(null);

        // Must run before the remove below, which discards the session map this user name comes
        // from.
        String user = SessionStore.get().get(EyeAuther.getToken(exchange)).get("user");
        String ip = OpLogUtil.getRemoteHost(exchange);
        // 删除cookie中对应的session缓存
        SessionStore.get().remove(getToken(exchange));
        String sessionId = getSessionId(exchange);
        if (!StringUtils.isEmpty(sessionId)) {
            // 删除sessionId对应的缓存
            SessionStore.get().remove(sessionId);
        }
        // The Set-Cookie header with an empty value and Max-Age=0 makes the browser drop the auth
        // cookie at once. It is added before writeJson sends the headers.
        String str = JSONUtils.toString(response);
        // 退出登录删除cookie
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=;path=/;Max-Age=0");
        OPLOGGER.opLog(this.addLogoutLog(user, ip));
        writeJson(str, exchange);

    }

    /**
     * Strips spaces from each cookie and keeps the value of the last one starting with the key.
     * For example, "x=1; KD_MONITOR_SESSION=abc" gives "abc". Returns null when there is no Cookie
     * header or no match.
     */
    private static String getSessionId(HttpExchange exchange) {
        // 从http请求中取出cookie
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (StringUtils.isEmpty(cookies))
            return null;
        String sessionId = null;
        String[] cookiearry = cookies.split(";");
        for (String cookie : cookiearry) {
            cookie = cookie.replaceAll(" ", "");
            if (cookie.startsWith(SESSIONKEY + "=")) {
                sessionId = cookie.replace(SESSIONKEY + "=", "").replace(";", "");
            }
        }
        return sessionId;
    }

    /**
     * operation log
     */
    private OpLogEntity addLogoutLog(String user, String ip) {
        // Same record layout as the login audit entry, with logout object and description text;
        // the IP is taken before the session is removed.
        OpLogEntity opLogEntity = new OpLogEntity();
        opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));
        opLogEntity.setUserName(user);
        opLogEntity.setOpTime(LocalDateTime.now());
        opLogEntity.setClientIp(ip);
        opLogEntity.setOpType(OpType.EXECUTE.getTypeDescription());
        opLogEntity.setOpObject(LangRes.get("LoginoutApiHandler_0", "退出"));
        opLogEntity.setDescription(LangRes.get("LoginoutApiHandler_1", "退出成功"));
        return opLogEntity;
    }
}
