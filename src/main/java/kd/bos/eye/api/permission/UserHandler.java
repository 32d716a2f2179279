/*
 * Serves user-management requests over HTTP and answers with a JSON ApiResponse whose data map
 * carries flags and user lists. It first reads the caller's session map from SessionStore by
 * token. Sessions whose logintype matches SsoClients.COSMICEYE get a fixed admin reply, and an
 * unconfigured metadata database gets only isConfiged=false. Otherwise the posted UserRequest is
 * permission-checked with EyeAuther and dispatched on its request type to UserDao for duplicate
 * checks, user info, add, edit, delete or password change. Password edits depend on
 * isDisableChangePassword, which counts attempts per user in the shared session cache, and on
 * checkPassword. Completed requests are recorded through addOpLog before the response is written.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.RequestTypeEnum;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Holds no per-request state in fields; each call builds its own UserDao, response and data map.
 */
public class UserHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final Log log = LogFactory.getLog(UserHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        //获取用户相关信息
        String token = getToken(exchange);
        // The session map is looked up by the request token; the keys read below are logintype,
        // user, isFirstLogin and isExpired.
        Map<String, String> userInfo = SessionStore.get().get(token);
        //返回封装类
        ApiResponse<Object> response = new ApiResponse<>();
        UserDao userDao = new UserDao();
        Map<String, Object> map = new HashMap<>(4);
        // COSMICEYE logins return before any database access: the reply reports a non-new,
        // non-expired user named admin and passes only isFirstLogin through from the session.
        if (userInfo.get("logintype").equals(SsoClients.COSMICEYE.getName())) {
            map.put("isConfiged", "false");
            // 不存在修改密码的弹窗
            map.put("isNewUser", "false");
            // 是否第一次登录
            map.put("isFirstLogin", userInfo.get("isFirstLogin"));
            map.put("isExpirePassword", "false");
            User user = new User();
            user.setUserName("admin");
            map.put("userInfo", user);
            response.setCode(0);
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }
        //判断是否配置了元数据库,如果没有配置,直接返回未配置的信息
        if (!DBHelper.dbIsConfigured()) {
            map.put("isConfiged", "false");
            response.setCode(0);
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }
        //如果配置了元数据库
        try {
            //获取body中的参数
            UserRequest userRequest = ExchangeVueUtils.parseJsonFromPost(exchange, UserRequest.class);
            // A null parse ends the request without this method writing any response.
            if (userRequest == null){
                return;
            }
            String requestType = userRequest.getRequestType();
            // monitor.user names the initial user; it is reused below to block deleting that user
            // and to hide it from other users' lists.
            String initUser = System.getProperty("monitor.user");

            // The checked resource is user: plus the target user name, tested against the request
            // type; the thrown exception is turned into code -1 by the catch below.
            if (!EyeAuther.checkPermission(exchange, "user:" + userRequest.getUserName(), requestType)){
                throw new KDException("No permission!");
            }
            //用户列表重复
            if (RequestTypeEnum.USER_LIST_IS_DUPLICATE.getRequestType().equals(requestType)) {
                map.put("isDuplicateUser", userDao.isDuplicateUser(userRequest));
            } else if (RequestTypeEnum.USER_LIST_INFO.getRequestType().equals(requestType)) {
                String userName = userInfo.get("user");
                //是否是开发模式登录
                if (checkDebugModeEdit(userName)) {
                    map.put("isNewUser", "false");
                    map.put("isDebugMode", "true");
                    User user = new User();
                    user.setUserName(userName);
                    map.put("userInfo", user);
                    response.setCode(0);
                    response.setData(map);
                    writeJson(JSONUtils.toString(response), exchange);
                    return;
                }

                User user = userDao.getUserByName(userName);
                String isNewUser = "false";
                // 新用户密码，展示弹窗
                String userPassword = user.getUserPassword();
                // Only the _NEW suffix on the stored value sets the flag; any other stored
                // password leaves isNewUser false.
                if (userPassword.endsWith("_NEW")) {
                    isNewUser = "true";
                }
                map.put("isNewUser", isNewUser);
                //将用户信息不返回密码
                user.setUserPassword(null);
                map.put("userInfo", user);
                //是否第一次登录
                map.put("isFirstLogin", userInfo.get("isFirstLogin"));
                //密码到期
                map.put("isExpirePassword", userInfo.get("isExpired"));
                //是否已配置
                map.put("isConfiged", "true");
            } else {
                //用户列表添加
                if (RequestTypeEnum.USER_LIST_ADD.getRequestType().equals(requestType)) {
                    String userName = userRequest.getUserName();
                    // Names of 6 to 32 characters are accepted; a 5-character name, for example,
                    // throws and is reported as code -1 before addUser runs.
                    if (userName.length() < 6 || userName.length() > 32) {
                        throw new KDException("The length of username is limited 6-32!");
                    }
                    // getDecryptPassword reverses the client's encoding using the user name, and
                    // addUser receives the decrypted value.
                    userRequest.setUserPassword(MonitorLoginUtils.getDecryptPassword(userRequest.getUserName(), userRequest.getUserPassword()));
                    userDao.addUser(userRequest);
                }
                //用户列表修改
                if (RequestTypeEnum.USER_LIST_EDIT.getRequestType().equals(requestType)) {
                    String userName = userRequest.getUserName();

                    // An empty password means only non-password fields are edited, so no attempt
                    // counting or password check happens.
                    if (StringUtils.isEmpty(userRequest.getUserPassword())) {
                        userDao.editUser(userRequest);
                    } else {
                        String password = MonitorLoginUtils.getDecryptPassword(userName, userRequest.getUserPassword());
                        String oldPassword = MonitorLoginUtils.getDecryptPassword(userName, userRequest.getUserOldPassword());
                        String mp = System.getProperty("monitor.password");
                        mp = Encrypters.decode(mp);
                        // This call comes first because it also increments the attempt counter;
                        // when it returns true neither password is checked, both flags stay false
                        // and nothing is stored.
                        boolean isDisableChangePassword = isDisableChangePassword(userName);
                        boolean oldPasswordIsTrue = !isDisableChangePassword && checkPassword(userInfo, userName, oldPassword);
                        // The old password must verify against the current credentials and the new
                        // one must not, so setting the current password again is rejected.
                        boolean isUsedPassword = !isDisableChangePassword && checkPassword(userInfo, userName, password);
                        if (!isUsedPassword && oldPasswordIsTrue && !isDisableChangePassword) {
                            userRequest.setUserPassword(password);
                            // 受密码过期影响，调用修改密码接口后，过期时间需要增加
                            if ("true".equals(userInfo.get("isExpired"))) {
                                LocalDate now = LocalDate.now();
                                LocalDate expireDate = now.plusDays(180);
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                                userRequest.setExpireDate(formatter.format(expireDate));
                            }
                            userDao.editUserPassword(userRequest);
                        }
                        //是否使用过的密码
                        map.put("isUsedPassword", isUsedPassword);
                        // 老密码是否正确
                        map.put("oldPasswordIsTrue", oldPasswordIsTrue);
                        // 是否禁止更改
                        map.put("isDisableChangePassword", isDisableChangePassword);
                    }
                }
                //用户列表删除
                if (RequestTypeEnum.USER_LIST_DELETE.getRequestType().equals(requestType)) {
                    String currentUser = userInfo.get("user");
                    // Neither the initial user nor the caller's own account is deleted; the reply
                    // carries cantDel and the caller's name instead.
                    if (userRequest.getUserName().equals(initUser) || userRequest.getUserName().equals(currentUser)) {
                        map.put("cantDel", "true");
                        map.put("currentUser", currentUser);
                    } else {
                        userDao.deleteUser(userRequest);
                    }
                }
                //修改密码
                if (RequestTypeEnum.USER_LIST_EDIT_PASSWORD.getRequestType().equals(requestType)) {
                    String userName = userRequest.getUserName();
                    // 解密密码
                    String password = MonitorLoginUtils.getDecryptPassword(userName, userRequest.getUserPassword());
                    //查询是否与使用过的密码重复
                    boolean isUsedPassword = checkPassword(userInfo, userName, password);
                    if (!isUsedPassword) {
                        userRequest.setUserPassword(password);
                        userDao.editUserPassword(userRequest);
                    }
                    map.put("isUsedPassword", isUsedPassword);
                }
                List<User> userList = userDao.getUserList();
                List<String> roleList = userDao.getRoleList();
                // 第一次登录，只返回本用户
                if ("true".equals(userInfo.get("isFirstLogin"))) {
                    userList = userList.stream()
                            .filter(user -> {
                                return user.getUserName().equals(userInfo.get("user"));
                            })
                            .collect(Collectors.toList());
                }
                // 当前用户不是初始用户时，不返回初始用户
                if(!initUser.equals(userInfo.get("user"))) {
                    userList = userList.stream()
                            .filter(user -> {
                                return !user.getUserName().equals(initUser);
                            })
                            .collect(Collectors.toList());
                }
                map.put("isFirstLogin", userInfo.get("isFirstLogin"));
                // 密码是否过期
                map.put("isExpirePassword", userInfo.get("isExpired"));
                map.put("userList", userList);
                map.put("roleList", roleList);
                map.put("isConfiged", "true");
            }
            // Added on every path that reaches here, including the duplicate and info branches.
            map.put("ignoreUserPd", ignoreUserPd());
            response.setCode(0);
            response.setData(map);
            // The log entry follows setting the data, so any exception thrown above skips logging.
            addOpLog(exchange, requestType, userRequest);
        } catch (Exception e) {
            log.error("query user error: ", e);
            response.setCode(-1);
            response.setMsg("user exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * True only for the monitor.user account when monitor.dev.model is debug.
     */
    private boolean checkDebugModeEdit(String userName){
        String initUser = System.getProperty("monitor.user");
        String mode = System.getProperty("monitor.dev.model");
        if (initUser.equals(userName) && "debug".equals(mode)) {
            return true;
        }
        return false;
    }

    /**
     * Counts password-change attempts in the distributed session cache under
     * monitor-change-password-<user>, with the user name as field. With the default limit of 8,
     * the first call stores 1 and calls finding 1 to 6 store the next count. The call finding 7
     * stores 8 and sets the one-day expiry. Every later call finding 8 or more returns true until
     * the entry expires, so eight calls pass before the ninth is refused.
     */
    private boolean isDisableChangePassword(String userName) {
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-change-password-"+userName;
        String oldTimes = (String)cache.get(key, userName);
        if (StringUtils.isEmpty(oldTimes)) {
            cache.put(key, userName, "1");
            return false;
        } else {
            // Integer.getInteger reads the monitor.login.errorTimes system property as an int,
            // falling back to 8 when it is absent or not a number.
            int config = Integer.getInteger("monitor.login.errorTimes", 8);
            int parseInt = Integer.parseInt(oldTimes);
            if(parseInt >= config) {
                return true;
            } else if(parseInt == (config-1)) {
                // 达到上限后禁止修改一天
                int effectiveTimes = 24*3600;
                cache.put(key, userName, String.valueOf(config));
                cache.expireAfter(key, effectiveTimes);
                return false;
            } else {
                cache.put(key, userName, String.valueOf(parseInt + 1));
                return false;
            }
        }
    }

    /**
     * 校验用户密码是否正确
     */
    private boolean checkPassword(Map<String, String> userInfo, String userName, String password) {
        String initUser = System.getProperty("monitor.user");
        String mp = System.getProperty("monitor.password");
        if ("true".equals(userInfo.get("isFirstLogin")) && userName.equals(initUser)) {
            mp = Encrypters.decode(mp);
            return password.equals(mp);
        }
        return EyeAuther.checkUser(userName, password);
    }

    /**
     * Writes an operation-log entry only for the request type codes 0 (ADD), 2 and 6 (EDIT) and 3
     * (DELETE); other codes, including 1, log nothing. Texts come from LangRes keys with built-in
     * defaults, filled with the user name and, for code 2, with role, description and expiry date.
     */
    private void addOpLog(HttpExchange exchange, String requestType, UserRequest userRequest){
        if ("0".equals(requestType)) {
            OPLOGGER.opLog(exchange, OpType.ADD,
                    LangRes.get("UserHandler_1", "\u7528\u6237\u914d\u7f6e", new Object[0]),
                    LangRes.get("UserHandler_2", "\u65b0\u589e{0}\u7528\u6237", new Object[]{userRequest.getUserName()}));
        }
        if ("1".equals(requestType)) {
        }
        if ("2".equals(requestType)) {
            OPLOGGER.opLog(exchange, OpType.EDIT,
                    LangRes.get("UserHandler_1", "\u7528\u6237\u914d\u7f6e", new Object[0]),
                    LangRes.get("UserHandler_4",
                            "\u4fee\u6539{0}\u7528\u6237\u914d\u7f6e: \u89d2\u8272={1} \u63cf\u8ff0={2} \u5bc6\u7801\u5230\u671f\u65f6\u95f4={3}",
                            new Object[]{userRequest.getUserName(), userRequest.getUserRole(), userRequest.getUserDescription(),
                                    userRequest.getExpireDate()}));
        }
        if ("3".equals(requestType)) {
            OPLOGGER.opLog(exchange, OpType.DELETE,
                    LangRes.get("UserHandler_1", "\u7528\u6237\u914d\u7f6e", new Object[0]),
                    LangRes.get("UserHandler_5", "\u5220\u9664{0}\u7528\u6237", new Object[]{userRequest.getUserName()}));
        }
        if ("6".equals(requestType)) {
            OPLOGGER.opLog(exchange, OpType.EDIT,
                    LangRes.get("UserHandler_1", "\u7528\u6237\u914d\u7f6e", new Object[0]),
                    LangRes.get("UserHandler_6", "\u4fee\u6539{0}\u7528\u6237\u5bc6\u7801", new Object[]{userRequest.getUserName()}));
        }
    }

    /**
     * Reads monitor.login.ignoreUserPd.enable; when it is absent or holds anything other than
     * true, ignoring case, the result is false.
     */
    private boolean ignoreUserPd() {
        return Boolean.parseBoolean(System.getProperty("monitor.login.ignoreUserPd.enable", "false"));
    }
}
