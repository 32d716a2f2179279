/*
 * Authenticates and authorises requests to the monitor HTTP endpoints, and manages the login
 * sessions, CSRF tokens and failed-login counters behind them. A login is checked by checkUser,
 * then newToken or createClientSession stores a map of session fields in SessionStore under a
 * random or supplied token. Later requests carry that token in a header or cookie (getToken) and
 * pass through check, checkCSRFToken and the checkPermission overloads. These look up session
 * fields and map the request path or field to a permission point using classpath JSON files.
 * Permission points are matched against role resources from the database, or against the remote
 * Cosmiceye service for its own sessions.
 */
package kd.bos.eye.auth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Stateless static helper; all mutable state lives in SessionStore and its distributed cache, and
 * behaviour switches on the system properties monitor.user, monitor.password and
 * monitor.dev.model.
 */
public class EyeAuther {

    /**
     * Cluster-scoped name used both as the request header and as the cookie name that carry the
     * session token.
     */
    public final static String AUTH_TOKEN = Instance.getClusterName() + "-Auth_Token";
    /**
     * Serves both as the key of the CSRF value inside a session map and as the request header that
     * must echo it.
     */
    public final static String CSRF_TOKEN = "monitor-csrf-token";
    /**
     * Fixed user name written into every session made by createClientSession, and checked to route
     * permission checks to the remote service.
     */
    public final static String TIANYAN_USER = "cosmiceye";
    private static final String KEY_HEALTHCHECK_URI = "/monitor/service/healthcheckk8s";
    /**
     * Parses the stored password expiry date, which is in year-month-day form.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Comma-joined path list; checkNewUser tests it with String.contains, so a path passes when it
     * occurs anywhere in this text, such as "/monitor/eye/user/info".
     */
    private static final String IGNORE_CHECK_URI = "/monitor/eye/permission/user,/monitor/eye/user/info,/monitor/eye/topology";
    private static final Log log = LogFactory.getLog(EyeAuther.class);

    /**
     * Skips authentication when no cluster name is set, when the path is on the fixed whitelist,
     * or when the request carries the proxy header.
     */
    public static boolean checkSkip(HttpExchange exchange) {
        URI requestURI = exchange.getRequestURI();
        if (Instance.getClusterName() == null) {
            return true;
        }
        if (checkURIRequest(requestURI)) {
            return true;
        }
        if (checkProxyHeader(exchange)) {
            return true;
        }
        return false;
    }

    public static boolean check(HttpExchange exchange) {
        // 如果跳过验证
        if (checkSkip(exchange)) {
            return true;
        }

        // A valid token alone is not enough: the empty apiUri makes checkPermission use the
        // request path itself. A pass then extends the session's lifetime.
        boolean pass = checkToken(exchange) && checkPermission(exchange, "");
        if (pass) {
            SessionStore.get().expireAfter(getToken(exchange));
        }
        return pass;
    }

    public static boolean checkCosmiceyeAuth(HttpExchange exchange) throws IOException {
        // 如果跳过验证
        if (checkSkip(exchange)) {
            return true;
        }

        // Unlike check, this does not first test that the token exists locally; the remote service
        // judges the token together with the permission point.
        boolean pass = checkCosmiceyePermission(exchange);
        if (pass) {
            SessionStore.get().expireAfter(getToken(exchange));
        }
        return pass;
    }

    public static boolean checkCosmiceyeToken(HttpExchange exchange) {
        String token = getToken(exchange);
        if (token == null) {
            return false;
        }
        return checkToken(token);
    }

    //调用天眼的鉴权接口
    public static boolean checkCosmiceyePermission(HttpExchange exchange) throws IOException {
        // getPath never contains the query, so the "?" step below only matters for raw paths with
        // an encoded or unusual form.
        String apiUri = exchange.getRequestURI().getPath();
        if (StringUtils.isEmpty(apiUri)) {
            return false;
        }
        String model = System.getProperty("monitor.dev.model");
        // Debug mode grants every path without calling the remote service.
        if ("debug".equals(model)) {
            return true;
        }
        // Strips any context prefix so keys match the mapping file, e.g. "/app/monitor/eye/x/"
        // becomes "/monitor/eye/x" after this step and the trailing-slash step.
        if (!apiUri.startsWith("/monitor") && apiUri.contains("/monitor")) {
            apiUri = apiUri.substring(apiUri.indexOf("/monitor"));
        }
        if (apiUri.contains("?")) {
            apiUri = apiUri.substring(0, apiUri.indexOf("?"));
        }
        if (apiUri.endsWith("/")) {
            apiUri = apiUri.substring(0, apiUri.length() - 1);
        }

        JSONObject permissionMap = getPermissionMappingJSON();
        // Paths absent from permission-mapping.json need no permission point and are allowed.
        if (!permissionMap.containsKey(apiUri)) {
            return true;
        }
        String permissionPoint = permissionMap.getString(apiUri);
        CosmiceyeResponse rs = CosmiceyeAuth.get().checkpermission(getToken(exchange), permissionPoint);
        // Only error code 0 from the service counts as granted; a null response is a denial.
        return rs != null && rs.getErrcode() == 0;
    }

    private static boolean checkURIRequest(URI requestURI) {
        String path = requestURI.getPath();
        return path.equals(KEY_HEALTHCHECK_URI)
                || startsWithFragment(path, "/eye/algox")
                || startsWithFragment(path, "/goldeye/algoxfp")
                || startsWithFragment(path, "/cbs/rt/ax")
                || startsWithFragment(path, "/cbs/algoxfp")
                || startsWithFragment(path, "/cbs/rt/ax/proxy3");
    }

    private static boolean startsWithFragment(String path, String fragment) {
        // Accepts the fragment at the start or right after the first "/monitor". For
        // "/ctx/monitor/eye/algox/x", indexOf gives 4, and "/monitor/eye/algox" starts there, so
        // it matches; Math.max keeps the offset at 0 when "/monitor" is absent.
        return path.startsWith(fragment) || path.startsWith("/monitor" + fragment, Math.max(path.indexOf("/monitor"), 0));
    }

    public static boolean checkUser(String userName, String password) {
        String initUser = System.getProperty("monitor.user");
        String model = System.getProperty("monitor.dev.model");
        // The configured initial user can log in without a database. In debug mode or with no
        // database, only the password in system properties counts. With a database, a stored row
        // takes precedence and the property password is only a fallback when no row exists.
        if (userName.equals(initUser)) {
            if (!DBHelper.dbIsConfigured() || "debug".equals(model)) {
                // db not config
                return checkInitUser(password);
            } else {
                // db config
                UserDao userDao = new UserDao();
                User user = userDao.getUserByName(userName);
                return user == null ? checkInitUser(password) : checkDBUser(user, password);
            }
        } else {
            // Every other user exists only in the database, so without one they cannot log in.
            if (!DBHelper.dbIsConfigured()) {
                return false;
            } else {
                UserDao userDao = new UserDao();
                User user = userDao.getUserByName(userName);
                return user != null && checkDBUser(user, password);
            }
        }
    }

    /**
     * Same bypasses as checkSkip, plus proxy, metric, download, thread-dump and trace paths, which
     * are exempt from the CSRF header check.
     */
    public static boolean checkCSRFToken(HttpExchange exchange) {
        URI requestURI = exchange.getRequestURI();
        if (Instance.getClusterName() == null) {
            return true;
        }
        if (checkURIRequest(requestURI)) {
            return true;
        }
        if (checkProxyHeader(exchange)) {
            return true;
        }
        if (isProxy(exchange)) {
            return true;
        }
        if (isMetric(exchange)) {
            return true;
        }
        if (isDownloadFile(exchange)) {
            return true;
        }
        if (isThreadDump(requestURI)) {
            return true;
        }
        if (isZipkinTrace(requestURI)) {
            return true;
        }
        String token = getToken(exchange);
        Map<String, String> info = SessionStore.get().get(token);
        String csrfToken = info.get(CSRF_TOKEN);
        String csrfTokenInHeader = exchange.getRequestHeaders().getFirst(CSRF_TOKEN);
        // The header must equal the CSRF value stored in the session at login; a missing header
        // gives null and fails the comparison.
        return csrfToken.equals(csrfTokenInHeader);
    }

    public static String getCsrfToken(String token) {
        Map<String, String> info = SessionStore.get().get(token);
        return info.get(CSRF_TOKEN);
    }

    private static boolean checkInitUser(String password) {
        String mp = System.getProperty("monitor.password");
        if (mp != null) {
            // The property holds an encoded password, which Encrypters.decode turns back into
            // plain text before the exact comparison.
            mp = Encrypters.decode(mp);
            return password.equals(mp);
        }
        return false;
    }

    private static boolean checkDBUser(User user, String password) {
        String dbPassword = user.getUserPassword();
        boolean correct = false;
        // 兼容历史老密码
        if (PBKDF2Util.isEncryptByPbkdf2(dbPassword)) {
            correct = PBKDF2Util.authenticate(password, dbPassword, user.getUserName());
        } else {
            String encryptedPassword = MonitorLoginUtils.encryptPSWWihtSHA256(password);
            correct = dbPassword.equals(encryptedPassword);
        }
        return correct;
    }

    /**
     * Returns true for the initial user when there is no database, or when that user has no row
     * yet. It also answers whether the typed password still equals the configured initial
     * password.
     */
    public static boolean isFirstLoginUser(String userName, String password) {
        String initUser = System.getProperty("monitor.user");
        String mp = System.getProperty("monitor.password");
        if (!userName.equals(initUser)) {
            return false;
        }
        if (!DBHelper.dbIsConfigured()) {
            return true;
        }
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        // Side effect: the first login of the initial user with an empty user table creates the
        // admin role and admin user before reporting a first login.
        if (user == null) {
            RoleDao roleDao = new RoleDao();
            roleDao.initAdminRole();
            userDao.initAdminUser();
            return true;
        }
        if (mp != null) {
            mp = Encrypters.decode(mp);
            return password.equals(mp);
        }
        return false;
    }

    /**
     * Reads the user name from the session of the request's token and returns that user's role
     * resource string.
     */
    public static String getCurrentUserPermission(HttpExchange exchange) {
        String token = getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);
        return getUserPermission(userInfo.get("user"));
    }

    public static String getUserPermission(String userName) {
        RoleDao roleDao = new RoleDao();
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        // 第三方认证用户不在用户表中
        if (user == null) {
            return null;
        }
        Role role = roleDao.getRoleByName(user.getUserRole());
        return role == null ? null : role.getRoleResource();
    }

    /**
     * Resolves the permission JSON array for a role name held in the session. Without a database
     * every role gets the guest default, which the monitor.guest.default.action property can
     * override. With one, a stored role wins, "admin" without a row gets every permission, and any
     * other unknown role gets the guest default.
     */
    public static String getRolePermission(String role) {
        RoleDao roleDao = new RoleDao();
        if (!DBHelper.dbIsConfigured()) {
            return System.getProperty("monitor.guest.default.action", "[\"appList\",\"appList-threadDump\",\"appList-systemAttributes\",\"appList-memoryObject\",\"appList-tempTable\",\"appList-algox\",\"appList-localCacheMonitor\",\"appList-mqConsumerMonitor\",\"appList-top\",\"logQuery\",\"threadAnalyse\",\"realTimeMonitor\",\"baseComponent\",\"baseComponent-redis\",\"baseComponent-mqMonitor\",\"baseComponent-healthCheck\",\"performance\",\"performance-slowQuery\",\"microService\",\"microService-trace\",\"microService-apiMonitor\",\"microService-armor-apiLink\",\"platform\",\"platform-dts\",\"platform-dlock\"]");
        }
        Role roleInfo = roleDao.getRoleByName(role);
        if (roleInfo != null) {
            return roleInfo.getRoleResource();
        } else if (role.equals("admin")) {
            return RoleDao.getAllPermission();
        } else {
            return System.getProperty("monitor.guest.default.action", "[\"appList\",\"appList-threadDump\",\"appList-systemAttributes\",\"appList-memoryObject\",\"appList-tempTable\",\"appList-algox\",\"appList-localCacheMonitor\",\"appList-mqConsumerMonitor\",\"appList-top\",\"logQuery\",\"threadAnalyse\",\"realTimeMonitor\",\"baseComponent\",\"baseComponent-redis\",\"baseComponent-mqMonitor\",\"baseComponent-healthCheck\",\"performance\",\"performance-slowQuery\",\"microService\",\"microService-trace\",\"microService-apiMonitor\",\"microService-armor-apiLink\",\"platform\",\"platform-dts\",\"platform-dlock\"]");
        }
    }

    public static boolean isExpirePassword(String userName) {
        String initUser = System.getProperty("monitor.user");
        // The initial user without a database has no stored expiry.
        if (!DBHelper.dbIsConfigured() && userName.equals(initUser)) {
            return false;
        }
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        if (user.getExpireDate() == null) {
            return false;
        }
        LocalDate expireDate = LocalDate.parse(user.getExpireDate(), dateTimeFormatter);
        LocalDate now = LocalDate.now();
        // A date equal to today is not yet expired; only dates strictly before today are.
        return expireDate.isBefore(now);
    }

    private static boolean checkToken(HttpExchange exchange) {
        String token = getToken(exchange);
        if (token == null) {
            return false;
        }
        return checkToken(token);
    }

    private static boolean checkProxyHeader(HttpExchange exchange) {
        // 兼容网关调用检查
        if (exchange.getClass().toString().endsWith(".ServletExchangeImpl")) {
            return false;
        }
        String value = exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY);
        return EyeProxyHandler.PROXY_HEADER_VALUE.equals(value);
    }

    private static boolean isMetric(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().contains("/eye/metric");
    }

    private static boolean isZipkinTrace(URI requestURI) {
        String uri = requestURI.getPath();
        return uri.contains("/eye/tc");
    }

    private static boolean isDownloadFile(HttpExchange exchange) {
        String url = exchange.getRequestURI().getPath();
        return url.contains("/goldeye/flame/graph/download") || url.contains("/goldeye/flame/graph/view") || url.contains("/eye/fileServerManager/server/downloadScript");
    }

    private static boolean isThreadDump(URI requestURI) {
        String uri = requestURI.getPath();
        return uri.contains("/eye/newthreaddumpproxy") || uri.contains("/eye/newthreaddump") ||
                uri.contains("/eye/newremotethreaddump") || uri.contains("/eye/ShowThreadDumpInfo") ||
                uri.contains("/eye/threadmonitor");
    }

    private static boolean isProxy(HttpExchange exchange) {
        String url = exchange.getRequestURI().getPath();
        // Substring matches, so "/eye/proxy" alone already covers the proxy0, proxy1 and proxy2
        // paths.
        return url.contains("/eye/proxy1") || url.contains("/eye/proxy") || url.contains("/eye/proxy0") || url.contains("/eye/jmxProxy") || url.contains("/eye/proxy2");
    }

    /**
     * A token is valid exactly when SessionStore still holds a session under it.
     */
    private static boolean checkToken(String token) {
        return SessionStore.get().exists(token);
    }

    /**
     * The header takes precedence; otherwise cookies are split on ";" with spaces removed. For
     * "a=1; <AUTH_TOKEN>=abc", the value "abc" is returned, and if the name appears twice the last
     * one wins.
     */
    public static String getToken(HttpExchange exchange) {
        String authToken = exchange.getRequestHeaders().getFirst(AUTH_TOKEN);
        if (StringUtils.isEmpty(authToken)) {
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (StringUtils.isEmpty(cookies)) {
                return null;
            }
            String[] cookiearry = cookies.split(";");
            for (String cookie : cookiearry) {
                cookie = cookie.replaceAll(" ", "");
                if (cookie.startsWith(AUTH_TOKEN + "=")) {
                    authToken = cookie.replace(AUTH_TOKEN + "=", "").replace(";", "");
                }
            }
        }
        return authToken;
    }

    /**
     * Creates a 32-character session token and a separate 32-character CSRF value. The password is
     * stored only as a PBKDF2 value derived with the user name. First-login and expiry flags are
     * computed now and stored as "true"/"false" strings.
     */
    public static String newToken(String user, String password) {
        String token = StringUtils.randomWord(32);
        String csrfToken = StringUtils.randomWord(32); // 用于校验cookie
        String model = System.getProperty("monitor.dev.model");
        Map<String, String> info = new HashMap<>();
        info.put("logintype", "ierp");
        info.put("user", user);
        info.put("password", PBKDF2Util.encrypt(password, user));
        info.put(CSRF_TOKEN, csrfToken);
        if ("debug".equals(model)) {
            info.put("isFirstLogin", "false");
            info.put("isExpired", "false");
        } else {
            // isFirstLoginUser may create the admin role and user here as a side effect, which is
            // why debug mode bypasses both lookups.
            info.put("isFirstLogin", isFirstLoginUser(user, password) ? "true" : "false");
            info.put("isExpired", isExpirePassword(user) ? "true" : "false");
        }
        SessionStore.get().store(token, info);
        return token;
    }

    /**
     * Uses the caller's token as the session key instead of generating one. The session is fixed
     * to the shared client user, with both login flags false, so no password change is forced.
     */
    public static String createClientSession(String token, String client) {
        Map<String, String> info = new HashMap<>();
        info.put("logintype", client);
        String csrfToken = StringUtils.randomWord(32); // 用于校验cookie
        info.put("token", token);
        info.put("user", EyeAuther.TIANYAN_USER);
        info.put(CSRF_TOKEN, csrfToken);
        info.put("isFirstLogin", "false");
        info.put("isExpired", "false");
        SessionStore.get().store(token, info);
        return token;
    }

    public static boolean checkNewUser(HttpExchange exchange) {
        String token = getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);
        String userName = userInfo.get("user");
        String initUser = System.getProperty("monitor.user");
        String model = System.getProperty("monitor.dev.model");
        // New-user enforcement applies only to database users other than the initial user, outside
        // debug mode.
        if (!initUser.equals(userName) && !"debug".equals(model) && DBHelper.dbIsConfigured()) {
            String uri = exchange.getRequestURI().getPath();
            if (!uri.startsWith("/monitor") && uri.contains("/monitor")) {
                uri = uri.substring(uri.indexOf("/monitor"));
            }
            // Exempt paths let a new user still load their own info and change their password.
            if (IGNORE_CHECK_URI.contains(uri)) return false;
            return isNewUser(userName);
        }
        return false;
    }

    public static boolean isNewUser(String userName) {
        UserDao dao = new UserDao();
        User user = dao.getUserByName(userName);
        if (user != null) {
            // A stored password ending in "_NEW" marks an account that has not yet set its own
            // password.
            return user.getUserPassword().endsWith("_NEW");
        }
        return false;
    }

    /**
     * Field-based check: filed may carry "field:user", e.g. "user:alice", which splits into field
     * "user" and target user "alice". The initial user and debug mode always pass; every other
     * user needs a database.
     */
    public static boolean checkPermission(HttpExchange exchange, String filed, String requestType) throws IOException {
        String token = EyeAuther.getToken(exchange);
        if (!checkToken(token)) {
            return false;
        }
        Map<String, String> userInfo = SessionStore.get().get(token);
        String userName = userInfo.get("user");
        String initUser = System.getProperty("monitor.user");
        String model = System.getProperty("monitor.dev.model");
        if (userName.equals(initUser) || "debug".equals(model)) {
            return true;
        } else {
            if (!DBHelper.dbIsConfigured()) {
                return false;
            }
            String currentUser = "";
            if (filed.contains(":")) {
                String[] arr = filed.split(":");
                filed = arr[0];
                currentUser = arr[1];
            }
            if ("user".equals(filed) && RequestTypeEnum.USER_LIST_EDIT.getRequestType().equals(requestType)) {
                // 编辑用户时，本人或新用户可直接通过
                if (userName.equals(currentUser) || EyeAuther.isNewUser(userName)) {
                    return true;
                }
            }

            String permissionId = getPermissionId(filed, requestType);
            if (StringUtils.isBlank(permissionId)) {
                return false;
            }

            // getPermissionId returns the field's "ignore" string when it contains the request
            // type, so this test lets ignored types pass without a role check.
            if (permissionId.contains(requestType)) {
                return true;
            }

            // Sessions from the Cosmiceye client acting as the shared user are checked by the
            // remote service. Other users are checked against the session's role if present, or
            // their database role otherwise.
            if (userInfo.get("logintype").equals(SsoClients.COSMICEYE.getName()) && userName.equals(EyeAuther.TIANYAN_USER)) {
                CosmiceyeResponse response = CosmiceyeAuth.get().checkpermission(token, permissionId);
                return response != null && response.getErrcode() == 0;
            } else {
                String userPermission = userInfo.get("role") == null ? EyeAuther.getUserPermission(userName)
                        : EyeAuther.getRolePermission(userInfo.get("role"));
                if (StringUtils.isBlank(userPermission)) {
                    return false;
                }
                JSONArray permissionArray = JSONArray.parseArray(userPermission);
                return permissionArray.contains(permissionId);
            }

        }
    }

    /**
     * Path-based check: an empty apiUri falls back to the request path. Tokens ending in "$" plus
     * the Cosmiceye enum name go to the remote check. A pass extends the session's expiry.
     */
    public static boolean checkPermission(HttpExchange exchange, String apiUri) {
        String token = getToken(exchange);
        if (StringUtils.isEmpty(apiUri)) {
            apiUri = exchange.getRequestURI().getPath();
        }

        boolean contains = false;
        if (token != null && token.endsWith("$" + SsoClients.COSMICEYE.name())) {
            try {
                contains = checkCosmiceyeAuth(exchange);
            } catch (IOException e) {
                log.error("checkCosmiceyeAuth error:" + e.getMessage(), e);
            }
        } else {
            Map<String, String> userInfo = SessionStore.get().get(token);
            String userName = userInfo.get("user");
            contains = checkPermission(userName, userInfo.get("role"), apiUri);
        }
        if (contains) {
            SessionStore.get().expireAfter(token);
        }
        return contains;
    }

    /**
     * Same path normalisation and mapping lookup as checkCosmiceyePermission. The resulting
     * permission point must appear in the role's or user's JSON permission array.
     */
    public static boolean checkPermission(String userName, String role, String apiUri) {
        String initUser = System.getProperty("monitor.user");
        String model = System.getProperty("monitor.dev.model");
        if (userName.equals(initUser) || "debug".equals(model)) {
            return true;
        }
        if (!DBHelper.dbIsConfigured()) {
            return false;
        }

        if (StringUtils.isEmpty(apiUri)) return false;
        if (!apiUri.startsWith("/monitor") && apiUri.contains("/monitor")) {
            apiUri = apiUri.substring(apiUri.indexOf("/monitor"));
        }
        if (apiUri.contains("?")) {
            apiUri = apiUri.substring(0, apiUri.indexOf("?"));
        }
        if (apiUri.endsWith("/")) {
            apiUri = apiUri.substring(0, apiUri.length() - 1);
        }

        JSONObject permissionMap = getPermissionMappingJSON();
        if (!permissionMap.containsKey(apiUri)) {
            return true;
        }
        String permissionPoint = permissionMap.getString(apiUri);
        String userPermission = role == null ? EyeAuther.getUserPermission(userName) : EyeAuther.getRolePermission(role);
        if (StringUtils.isBlank(userPermission)) {
            return false;
        }
        JSONArray permissionArray = JSONArray.parseArray(userPermission);
        return permissionArray.contains(permissionPoint);
    }

    /**
     * Takes the first config object that has the field as a key; the loop stops there. Returns ""
     * when no object matches, which the caller treats as a denial.
     */
    private static String getPermissionId(String filed, String requestType) {
        JSONArray array = getPermissionConfigJSON();
        String permissionId = "";
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.containsKey(filed)) {
                JSONObject map = obj.getJSONObject(filed);
                String ignoreType = map.getString("ignore");
                // The ignore string is returned whole so the caller's contains test recognises the
                // type as exempt.
                if (ignoreType.contains(requestType)) permissionId = ignoreType;
                else permissionId = map.getString(requestType);
                break;
            }
        }
        return permissionId;
    }

    /**
     * Re-reads permission-type.json from the context class loader on every call. Lines are joined
     * without separators. On any read failure the error is logged and whatever was read is parsed.
     */
    private static JSONArray getPermissionConfigJSON() {
        StringBuilder json = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("permission-type.json");
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader);) {
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        } catch (Exception e){
            log.error(e);
        }
        return JSONArray.parseArray(json.toString());
    }

    /**
     * Same loading as getPermissionConfigJSON but for permission-mapping.json, an object keyed by
     * normalised path with permission-point values.
     */
    private static JSONObject getPermissionMappingJSON() {
        StringBuilder json = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("permission-mapping.json");
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader);) {
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        } catch (Exception e){
            log.error(e);
        }
        return JSONObject.parseObject(json.toString());
    }

    /**
     * Counts failed logins per user in the distributed cache and reports whether the account is
     * now locked. With the default limit of 8, calls one to eight store counts 1 to 8 and return
     * false, and from the ninth call it returns true.
     */
    public static boolean isForbidden(String userName) {
        String key = "monitor-forbidden-account-" + userName;
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String oldNum = (String) cache.get(key, userName);
        if (StringUtils.isEmpty(oldNum)) {
            cache.put(key, userName, "1");
            return false;
        }
        // Limit comes from monitor.login.errorTimes, default 8.
        int config = Integer.getInteger("monitor.login.errorTimes", 8);

        int parseInt = Integer.parseInt(oldNum);
        if (parseInt >= config) {
            return true;
        }
        // Reaching the limit also gives the key an expiry from monitor.account.lock.time (1800 by
        // default), so the lock lifts once the entry expires.
        if (parseInt == config - 1) {
            int effectiveTimes = Integer.getInteger("monitor.account.lock.time", 1800);
            cache.put(key, userName, String.valueOf(config));
            cache.expireAfter(key, effectiveTimes);
        } else {
            cache.put(key, userName, String.valueOf(parseInt + 1));
        }
        return false;
    }

    /**
     * Reports a lock without counting an attempt. Any count below the limit is removed here, so
     * calling this resets a partial run of failures.
     */
    public static boolean isLocked(String userName) {
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-forbidden-account-" + userName;
        String oldNum = (String) cache.get(key, userName);
        if (StringUtils.isEmpty(oldNum)) {
            return false;
        }
        int config = Integer.getInteger("monitor.login.errorTimes", 8);

        int parseInt = Integer.parseInt(oldNum);
        if (parseInt >= config) {
            return true;
        }
        // 未达到锁定次数则清理缓存
        cache.remove(key);
        return false;
    }
}
