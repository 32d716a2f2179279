// Stand-in for the sign-in services bos-eye calls: the CosmicEye SSO/permission API (POST {action,token,data}),
// a third-party token check URL (monitor.auth.plugin.<source>.url) and PMM/Grafana's POST <pmm>/login.
package kd.bos.eye.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * One HTTP server with three routes, configured by system properties read on every call:
 * <ul>
 * <li>POST /cosmiceye: tokens in stub.cosmiceye.tokens are valid; they hold the ids in stub.cosmiceye.permissions;
 * middlewareList/dbList answer stub.cosmiceye.middlewares / stub.cosmiceye.dbs (type@ip:port,...).</li>
 * <li>POST /thirdauth: {"success":true} when the token is in stub.thirdauth.tokens.</li>
 * <li>POST /pmm/login: a session cookie when {user,password} equal stub.pmm.user / stub.pmm.password, else 401.</li>
 * </ul>
 * On Jetty, which keeps header names as written (PmmLoginHandler looks for "Set-Cookie" exactly, as Grafana sends it).
 * Eye settings: eye.sso.cosmiceye.auth=http://host:port/cosmiceye, monitor.auth.plugin.&lt;source&gt;.url=http://host:port/thirdauth,
 * config monitor.pmm.url=http://host:port/pmm.
 */
public class SignInStubServer extends AbstractHandler {

    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);

    public static SignInStubServer start(int port) throws Exception {
        SignInStubServer stub = new SignInStubServer();
        stub.connector.setPort(port);
        stub.server.addConnector(stub.connector);
        stub.server.setHandler(stub);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void shutdown() throws Exception {
        server.stop();
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        base.setHandled(true);
        JSONObject body = JSON.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        body = body == null ? new JSONObject() : body;
        if (target.startsWith("/cosmiceye")) {
            answer(rsp, 200, cosmiceye(body));
        } else if (target.startsWith("/thirdauth")) {
            answer(rsp, 200, "{\"success\":" + list("stub.thirdauth.tokens").contains(body.getString("token")) + "}");
        } else if (target.startsWith("/pmm/login")) {
            if (body.getString("user") != null && body.getString("user").equals(System.getProperty("stub.pmm.user"))
                    && body.getString("password") != null && body.getString("password").equals(System.getProperty("stub.pmm.password"))) {
                rsp.addHeader("Set-Cookie", "grafana_session=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/; HttpOnly");
                answer(rsp, 200, "{\"message\":\"Logged in\"}");
            } else {
                answer(rsp, 401, "{\"message\":\"Invalid username or password\"}");
            }
        } else {
            answer(rsp, 404, "{\"message\":\"Not found\"}");
        }
    }

    private static String cosmiceye(JSONObject req) {
        Map<String, Object> rs = new HashMap<>();
        String action = req.getString("action");
        if (!list("stub.cosmiceye.tokens").contains(req.getString("token"))) {
            rs.put("errcode", 401);
            rs.put("description", "token is invalid or expired");
            return JSON.toJSONString(rs);
        }
        List<String> permissions = list("stub.cosmiceye.permissions");
        Map<String, Object> data = new HashMap<>();
        rs.put("errcode", 0);
        rs.put("description", "success");
        if ("auth".equals(action)) {
            data.put("token", req.getString("token"));
        } else if ("checkpermission".equals(action)) {
            JSONObject d = req.getJSONObject("data");
            if (d == null || !permissions.contains(d.getString("permission"))) {
                rs.put("errcode", 403);
                rs.put("description", "no permission");
            }
        } else if ("getpermissions".equals(action)) {
            data.put("permissions", JSON.toJSONString(permissions));
        } else if ("middlewareList".equals(action)) {
            data.put("middlewares", components("stub.cosmiceye.middlewares"));
        } else if ("dbList".equals(action)) {
            data.put("dbs", components("stub.cosmiceye.dbs"));
        } else {
            rs.put("errcode", 400);
            rs.put("description", "unsupported action: " + action);
        }
        rs.put("data", data);
        return JSON.toJSONString(rs);
    }

    private static List<Map<String, Object>> components(String key) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String item : list(key)) {
            String[] typeAddr = item.split("@");
            int colon = typeAddr[1].lastIndexOf(':');
            Map<String, Object> c = new HashMap<>();
            c.put("type", typeAddr[0]);
            c.put("ip", typeAddr[1].substring(0, colon));
            c.put("port", Integer.parseInt(typeAddr[1].substring(colon + 1)));
            c.put("host_type", "vm");
            c.put("version", "");
            items.add(c);
        }
        return items;
    }

    private static List<String> list(String key) {
        String v = System.getProperty(key, "");
        return v.isEmpty() ? new ArrayList<>() : Arrays.asList(v.split(","));
    }

    private static void answer(HttpServletResponse rsp, int status, String json) throws IOException {
        rsp.setStatus(status);
        rsp.setContentType("application/json; charset=UTF-8");
        rsp.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.signin.port", 8090);
        start(port);
        System.out.println("sign-in stand-in listening on " + port);
    }
}
