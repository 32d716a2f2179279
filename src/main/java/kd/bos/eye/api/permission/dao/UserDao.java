/*
 * Reads and writes monitor users in t_monitor_user, and role names in t_monitor_role, through
 * MetadataFactory statements with positional parameters. Passwords are stored as
 * PBKDF2Util.encrypt(password, userName); addUser appends the _NEW marker, while editUser and
 * editUserPassword store the bare value, which drops it. Reads go through query, which maps each
 * row to a User, and writes through insert or update. initAdminUser creates the configured admin
 * once, under a distributed lock, so only the node holding the lock inserts it.
 */
package kd.bos.eye.api.permission.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

public class UserDao {

    private static final Log log = LogFactory.getLog(UserDao.class);
    private static final String LOCK_PATH = "/dlock/monitor/UserDao/initAdminUser";
    // 新增用户的密码带此后缀，首次登录须修改密码
    private static final String NEW_USER_SUFFIX = "_NEW";
    /**
     * Shared column list; callers append a where clause, and query reads the same seven columns by
     * name.
     */
    private static final String QUERY_SQL = "select fid,fusername,fuserpassword,fuserrole,fuserdescription,fexpiredate,fusersource from t_monitor_user";

    public User getUserByName(String userName) {
        List<Object> params = new ArrayList<>(1);
        params.add(userName);
        List<User> users = query(QUERY_SQL + " where fusername=?", params);
        // Returns the first matching row, or null when none; any later rows with the same name are
        // ignored.
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * 用户列表（不含密码）
     */
    public List<User> getUserList() {
        // Passwords are nulled on the returned objects so stored hashes do not reach callers of
        // the list.
        List<User> users = query(QUERY_SQL, new ArrayList<>());
        for (User user : users) {
            user.setUserPassword(null);
        }
        return users;
    }

    public List<String> getRoleList() {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select frolename from t_monitor_role", new ArrayList<>()));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<String> roles = new ArrayList<>(result.size());
        for (Result row : result) {
            roles.add(row.getString("frolename"));
        }
        return roles;
    }

    public int getUserCountByRole(String roleName) {
        List<Object> params = new ArrayList<>(1);
        params.add(roleName);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_user where fuserrole=?", params));
        // Counts by fetching every matching fid and taking the list size; 0 when no user has the
        // role.
        return MetadataFactory.getStatement().executeQuery(dbRequest).size();
    }

    public boolean isDuplicateUser(UserRequest user) {
        return getUserByName(user.getUserName()) != null;
    }

    /**
     * 新增用户，密码加 _NEW 后缀，用户首次登录须修改密码
     */
    public void addUser(UserRequest user) {
        user.setId(DB.genStringId("t_monitor_user"));
        // The hash takes the request's password value with the user name as second input, then
        // _NEW is appended to mark an account that must change its password.
        insert(user, PBKDF2Util.encrypt(user.getUserPassword(), user.getUserName()) + NEW_USER_SUFFIX);
    }

    /**
     * 修改用户信息，密码非空时一并修改
     */
    public void editUser(UserRequest user) {
        List<Object> params = new ArrayList<>(6);
        params.add(user.getUserRole());
        params.add(user.getUserDescription());
        params.add(user.getExpireDate());
        params.add(user.getUserSource());
        // Role, description, expire date and source are always overwritten, even with null;
        // parameter order must match the placeholders, so the optional password goes before the
        // user name.
        String sql = "update t_monitor_user set fuserrole=?,fuserdescription=?,fexpiredate=?,fusersource=?";
        if (StringUtils.isNotEmpty(user.getUserPassword())) {
            // Stored without _NEW, so setting a password here also clears the new-user mark.
            params.add(PBKDF2Util.encrypt(user.getUserPassword(), user.getUserName()));
            sql += ",fuserpassword=?";
        }
        params.add(user.getUserName());
        update(sql + " where fusername=?", params);
    }

    /**
     * 修改密码（去掉新用户标记），到期时间非空时一并修改
     */
    public void editUserPassword(UserRequest user) {
        List<Object> params = new ArrayList<>(3);
        params.add(PBKDF2Util.encrypt(user.getUserPassword(), user.getUserName()));
        String sql = "update t_monitor_user set fuserpassword=?";
        // An empty or null expire date leaves the stored date as it is.
        if (StringUtils.isNotEmpty(user.getExpireDate())) {
            params.add(user.getExpireDate());
            sql += ",fexpiredate=?";
        }
        params.add(user.getUserName());
        update(sql + " where fusername=?", params);
    }

    public void deleteUser(UserRequest user) {
        List<Object> params = new ArrayList<>(1);
        params.add(user.getUserName());
        update("delete from t_monitor_user where fusername=?", params);
    }

    /**
     * 初始化管理员用户：monitor.user / monitor.password，角色 admin
     */
    public void initAdminUser() {
        DLock dLock = null;
        boolean locked = false;
        try {
            dLock = DLock.create(LOCK_PATH);
            // tryLock does not wait: if another node holds the lock, this call returns at once and
            // creates nothing.
            locked = dLock.tryLock();
            String initUser = System.getProperty("monitor.user");
            // The early return still runs the finally block, so a lock taken here is released; an
            // existing user with this name is never overwritten.
            if (!locked || getUserByName(initUser) != null) {
                return;
            }
            String password = Encrypters.decode(System.getProperty("monitor.password"));
            UserRequest user = new UserRequest();
            user.setId(DB.genStringId("t_monitor_user"));
            user.setUserName(initUser);
            user.setUserRole("admin");
            user.setUserDescription(LangRes.get("UserInit", "System Administrator"));
            // The admin gets no expire date or source, and its password is stored without the _NEW
            // marker.
            insert(user, PBKDF2Util.encrypt(password, initUser));
        } catch (Exception e) {
            // Any failure, from lock creation to the insert, is only logged, so the caller is not
            // told that no admin was created.
            log.error("initAdminUser init error", e);
        } finally {
            if (locked) {
                dLock.unlock();
            }
        }
    }

    private void insert(User user, String encryptedPassword) {
        List<Object> params = new ArrayList<>(7);
        params.add(user.getId());
        params.add(user.getUserName());
        params.add(encryptedPassword);
        params.add(user.getUserRole());
        params.add(user.getUserDescription());
        params.add(user.getExpireDate());
        params.add(user.getUserSource());
        // The parameters above must follow this column order exactly.
        String sql = "insert into t_monitor_user(fid,fusername,fuserpassword,fuserrole,fuserdescription,fexpiredate,fusersource) values(?,?,?,?,?,?,?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, params));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private void update(String sql, List<Object> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, params));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    private List<User> query(String sql, List<Object> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<User> users = new ArrayList<>(result.size());
        for (Result row : result) {
            User user = new User();
            user.setId(row.getString("fid"));
            user.setUserName(row.getString("fusername"));
            user.setUserPassword(row.getString("fuserpassword"));
            user.setUserRole(row.getString("fuserrole"));
            user.setUserDescription(row.getString("fuserdescription"));
            user.setExpireDate(row.getString("fexpiredate"));
            user.setUserSource(row.getString("fusersource"));
            users.add(user);
        }
        return users;
    }
}
