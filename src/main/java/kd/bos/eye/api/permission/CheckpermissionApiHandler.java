/*
 * Answers whether the current session may use a named permission and returns a JSON ApiResponse.
 * The permission comes from the posted JSON body and the token from the exchange, and the
 * session's login type decides the route. Only sessions that logged in through the COSMICEYE SSO
 * client are checked remotely through CosmiceyeAuth, whose error code and description are passed
 * through. Every other login type is answered with success, and any exception is reported as code
 * -1 with its message.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class CheckpermissionApiHandler extends AbstractHttpHandler {
    /**
     * A shared instance built by the static initializer at class load.
     */
    public static final CheckpermissionApiHandler instance;

    public CheckpermissionApiHandler() {
    }

    public void handle0(HttpExchange exchange) throws IOException {

        ApiResponse response = new ApiResponse();

        try {
            CheckPermissionRequeset request = ExchangeVueUtils.parsePostJson(exchange, CheckPermissionRequeset.class);
            String token = EyeAuther.getToken(exchange);
            String permission = request.getPermission();
            // When the system property monitor.dev.model equals "debug", success is returned
            // without reading the session. Parsing and token lookup run before this check, so an
            // exception from them still yields code -1 in this mode.
            String model = System.getProperty("monitor.dev.model");
            if ("debug".equals(model)) {
                response.setMsg("success");
                response.setCode(0);
            } else {
                Map<String, String> info = SessionStore.get().get(token);
                String logintype = info.get("logintype");

                if (logintype.equals(SsoClients.COSMICEYE.getName())) {

                    CosmiceyeResponse rs = null;
                    rs = CosmiceyeAuth.get().checkpermission(token, permission);
                    if (rs != null) {
                        if (rs.getErrcode() == 0) {
                            response.setMsg("success");
                            response.setCode(0);
                        } else {
                            response.setCode(rs.getErrcode());
                            response.setMsg(rs.getDescription());
                            response.setData(null);
                        }
                    } else {
                        // A null reply from the remote check is reported as code 1 rather than as
                        // success.
                        response.setCode(1);
                        response.setMsg( LangRes.get("SsoLoginHandler_3","Third-party authentication request exception"));
                    }
                } else {
                    response.setMsg("success");
                    response.setCode(0);
                }
            }
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg("SsoCheckpermission exception, message: " + e.getMessage());
        }

        String json = JSONUtils.toString(response);
        this.writeJson(json, exchange);
    }

    static {
        instance = new CheckpermissionApiHandler();
    }
}
