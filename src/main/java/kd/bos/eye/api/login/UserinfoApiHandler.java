/*
 * Returns the session's login type, user name and permission codes as a JSON array string.
 * Permissions come from the first matching case: debug dev mode gives all permissions, a COSMICEYE
 * login asks the remote service, and an ordinary session that is neither first-login nor expired
 * uses its role or, without one, its user name. Any other session gets only the database-config
 * menu codes, or a single empty-string entry when database settings come from the config center.
 * In that config-center case the three database-config codes are stripped from whatever list was
 * chosen.
 */
package kd.bos.eye.api.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class UserinfoApiHandler extends AbstractHttpHandler {

    public static final UserinfoApiHandler instance = new UserinfoApiHandler();
    private static final Log logger = LogFactory.getLog(UserinfoApiHandler.class);

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        String token = getToken(exchange);
        // 从cookie中获取缓存中存储的info数据
        Map<String, String> userInfo = SessionStore.get().get(token);
        // debug 表示开发模式
        String model = System.getProperty("monitor.dev.model");
        // Only "true" in any letter case turns on the config-center mode; the default is off.
        Boolean isConfFromMc = Boolean.parseBoolean(System.getProperty("monitor.db.mcconf.switch", "false"));
        ApiResponse<Object> response = new ApiResponse<>();
        Map<String, Object> data = new HashMap<>();

        // Outside debug mode this value is dereferenced by equals below, so the session must
        // contain a logintype entry.
        String logintype = userInfo.get("logintype");
        data.put("loginType", logintype);// 登陆类型
        data.put("username", userInfo.get("user"));// 登陆名称
        String permissionStr = null;
        // 是开发模式
        if ("debug".equals(model)) {
            permissionStr = RoleDao.getAllPermission();
        } else if (logintype.equals(SsoClients.COSMICEYE.getName())) {
            // sessionkey获取权限
            CosmiceyeResponse rs = CosmiceyeAuth.get().getpermissions(token);
            // A null reply or a non-zero errcode leaves permissionStr null, after logging the
            // error code and description.
            if (rs != null) {
                if (rs.getErrcode() == 0) {
                    permissionStr = (String) rs.getData().get("permissions");
                    logger.info("remote getpermissions, permissions:" + permissionStr);
                } else {
                    logger.error("remote getpermissions error, errorcode = " + rs.getErrcode() + ", description = "
                            + rs.getDescription());
                }
            }
        }

        // 非首次登录且密码未过期
        else if (!"true".equals(userInfo.get("isFirstLogin")) && !"true".equals(userInfo.get("isExpired"))) {
            // 从map中获取role
            if (userInfo.get("role") == null) {
                // 根据用户名查找
                permissionStr = EyeAuther.getUserPermission(userInfo.get("user"));
            } else {
                // A stored role takes precedence over a lookup by user name.
                permissionStr = EyeAuther.getRolePermission(userInfo.get("role"));
            }
        } else {
            // 数据库配置来自配置中心时不展示db配置选项
            permissionStr = isConfFromMc ? "[\"\"]" : "[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]";
        }
        // 数据库配置来自配置中心时，不展示db配置配置项
        if (isConfFromMc && StringUtils.isNotEmpty(permissionStr)) {
            // removeAll drops every element equal to one of the three codes; for example,
            // ["config","config-dbConfig","monitor"] becomes ["config","monitor"]. If parsing
            // yields null, the string is kept unchanged.
            JSONArray array = JSON.parseArray(permissionStr);
            // database配置与新增编辑菜单编码
            JSONArray hiddenArray = JSON.parseArray("[\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]");
            if (array != null) {
                array.removeAll(hiddenArray);
                permissionStr = array.toJSONString();
            }
        }
        // May be null, for example after a failed remote permission call.
        data.put("userPermission", permissionStr);
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);

        String str = JSONUtils.toString(response);
        this.writeJson(str, exchange);
    }
}
