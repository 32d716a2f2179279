/*
 * Reads and writes monitor roles in table t_monitor_role through MetadataFactory statements, and
 * derives permission id lists from the permission.json resource tree. Loading the class runs
 * initAdminPermission once, which rewrites the admin role's resource to the ids the tree flags for
 * initialization or that the role already holds. initAdminRole creates the admin role with every
 * permission id, guarded by a distributed lock plus an existence check. deleteRole consults
 * UserDao and removes a role only when no user still carries its name.
 */
package kd.bos.eye.api.permission.dao;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.permission.entity.Permission;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangResourceStreamFactory;

public class RoleDao {

    private static final Log log = LogFactory.getLog(RoleDao.class);
    /**
     * Lock path shared by every node calling initAdminRole, so concurrent starts contend for one
     * lock.
     */
    private static final String LOCK_PATH="/dlock/monitor/RoleDao/initAdminRole";

    // 类加载时同步 admin 角色的权限
    static {
        // Catching here keeps a database or resource error from becoming an
        // ExceptionInInitializerError, which would make RoleDao unusable; the admin sync is only
        // skipped and logged.
        try {
            initAdminPermission();
            log.info("update admin permissions success.");
        } catch (Exception e) {
            log.error("update admin permissions failed. ERRROR: ", e);
        }
    }

    /**
     * Lines are joined without newline characters before parsing. A missing resource becomes a
     * NullPointerException from requireNonNull, which the catch logs; parsing then runs on
     * whatever was read.
     */
    public static JSONArray getPermissionConfigJSON() {
        StringBuilder json = new StringBuilder();
        try (InputStream resourceAsStream = LangResourceStreamFactory
                .getResourceStream(
                        Thread.currentThread().getContextClassLoader(), "permission.json")) {
            try (InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream))) {
                try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                }
            }
        } catch (Exception e){
            log.error("can not read permission.json!", e);
        }
        return JSONArray.parseArray(json.toString());
    }

    public static List<Permission> getAllPermissionList() {
        JSONArray jsonArray = getPermissionConfigJSON();
        List<Permission> permissions = jsonArray.toJavaList(Permission.class);
        return permissions;
    }

    public static String getAllPermission() {
        List<Permission> permissions = getAllPermissionList();
        List<String> permissionStrings = new ArrayList<>(10);
        // With the filter off, every id is collected depth-first, parent before children: a tree A
        // with children B and C yields [A,B,C], serialized as a JSON string array.
        reverse("", permissions, permissionStrings, false);
        return JSONArray.toJSONString(permissionStrings);
    }

    // 递归收集权限id；filter 为 true 时只保留需初始化入库或已配置的权限
    private static void reverse(String configuredRoleResource, List<Permission> permissons, List<String> permissionString, boolean filter) {
    	// Children are visited even when the filter drops their parent, so a kept child can appear
    	// without its parent.
    	for (Permission permisson : permissons) {
            if (filter) {
                if (permisson.isInitializedToDb()
                        || configuredRoleResource.contains(permisson.getId())) {
                    permissionString.add(permisson.getId());
                }
            } else {
                permissionString.add(permisson.getId());
            }
            // Every node needs a non-null children list; a leaf carries an empty one.
            if (!permisson.getChildren().isEmpty()) {
                reverse(configuredRoleResource, permisson.getChildren(), permissionString, filter);
            }
        }
    }

    public static void initAdminPermission() {
        RoleDao roleDao = new RoleDao();
        // Nothing happens when no admin role exists; initAdminRole is what creates it.
        Role role = roleDao.getRoleByName ("admin");
        if (role != null) {
            List<Permission> permissions = getAllPermissionList();
            List<String> permissionStrings = new ArrayList<>(10);
            // Using the stored resource as the filter source keeps ids the admin already had, adds
            // any flagged initializedToDb and drops ids no longer in permission.json; the result
            // overwrites the stored value.
            reverse(role.getRoleResource(), permissions, permissionStrings, true);
            role.setRoleResource(JSONArray.toJSONString(permissionStrings));
            roleDao.editRole(role);
        }
    }

    /**
     * Maps every row to a Role; an empty table yields an empty list.
     */
    public List<Role> getRoleList() {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest
                (
                        "select fid,frolename,froleresource,froledescription from t_monitor_role",
                        new ArrayList<>()
                )
        );
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Role> roleList = new ArrayList<>(result.size());
        for (Result row : result) {
            Role role = new Role();
            role.setId(row.getString("fid"));
            role.setRoleName(row.getString("frolename"));
            role.setRoleResource(row.getString("froleresource"));
            role.setRoleDescription(row.getString("froledescription"));
            roleList.add(role);
        }
        return roleList;
    }

    public Role getRoleById(String id) {
        DBRequest dbRequest = new DBRequest();
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(id);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest
                (
                        "select fid,frolename,froleresource,froledescription from " +
                                "t_monitor_role where fid=?",
                        roleParamList
                )
        );
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Role> roleList = new ArrayList<>(result.size());
        for (Result row : result) {
            Role role = new Role();
            role.setId(row.getString("fid"));
            role.setRoleName(row.getString("frolename"));
            role.setRoleResource(row.getString("froleresource"));
            role.setRoleDescription(row.getString("froledescription"));
            roleList.add(role);
        }
        // The id must exist: no matching row leaves the list empty and get(0) throws
        // IndexOutOfBoundsException, whereas getRoleByName returns null.
        return roleList.get(0);
    }

    public Role getRoleByName(String roleName) {
        DBRequest dbRequest = new DBRequest();
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(roleName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest
                (
                        "select fid,frolename,froleresource,froledescription from " +
                                "t_monitor_role where frolename=?",
                        roleParamList
                )
        );
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Role> roleList = new ArrayList<>(result.size());
        for (Result row : result) {
            Role role = new Role();
            role.setId(row.getString("fid"));
            role.setRoleName(row.getString("frolename"));
            role.setRoleResource(row.getString("froleresource"));
            role.setRoleDescription(row.getString("froledescription"));
            roleList.add(role);
        }
        // When several rows share the name, the first row returned is used.
        return roleList.isEmpty() ? null : roleList.get(0);
    }

    public boolean isDuplicateRole(Role role) {
        DBRequest dbRequest = new DBRequest();
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(role.getRoleName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest
                (
                        "select frolename from t_monitor_role where frolename=?",
                        roleParamList
                )
        );
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        // True when at least one row already has this name.
        return result.size() > 0;
    }

    public void addRole(Role role) {
        // The generated id is written back onto the passed Role, so the caller sees it after the
        // insert.
        role.setId(DB.genStringId("t_monitor_role"));
        List<Object> roleParamList = new ArrayList<>(4);
        roleParamList.add(role.getId());
        roleParamList.add(role.getRoleName());
        roleParamList.add(role.getRoleResource());
        roleParamList.add(role.getRoleDescription());
        String sql = "insert into t_monitor_role(fid,frolename,froleresource,froledescription) values(?,?,?,?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, roleParamList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    public void initAdminRole() {
        DLock dLock = null;
        try {
            dLock = DLock.create(LOCK_PATH);
            // tryLock does not wait; when another node holds the lock this call returns and leaves
            // creation to that node.
            if(!dLock.tryLock()){
                return;
            }
            // Checking inside the lock keeps a second node from inserting another admin after the
            // first has finished.
            if (getRoleByName("admin") != null){
                return;
            }
            Role role = new Role();
            role.setId(DB.genStringId("t_monitor_role"));
            role.setRoleName("admin");
            // The admin role starts with every id in the tree, unfiltered.
            role.setRoleResource(getAllPermission());
            role.setRoleDescription(LangRes.get("RoleInit", "System Administrator Role", new Object[0]));
            addRole(role);
        } catch (Exception e){
            log.error("initAdminRole init error", e);
        } finally {
            if(dLock != null){
                dLock.unlock();
            }
        }
    }

    public void editRole(Role role) {
        DBRequest dbRequest = new DBRequest();
        // Parameter order must match the placeholders, with the id last for the WHERE clause.
        List<Object> roleParamList = new ArrayList<>(6);
        roleParamList.add(role.getRoleName());
        roleParamList.add(role.getRoleResource());
        roleParamList.add(role.getRoleDescription());
        roleParamList.add(role.getId());
        String sql = "update t_monitor_role set frolename=?,froleresource=?,froledescription=? where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, roleParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    public boolean deleteRole(Role role){
        UserDao userDao = new UserDao();
        // Users are matched by role name; any count other than zero returns false and leaves the
        // table unchanged.
        int userCount = userDao.getUserCountByRole(role.getRoleName());
        if(userCount != 0){
            return false;
        }
        List<Object> roleParamList = new ArrayList<>(1);
        roleParamList.add(role.getId());
        DBRequest dbRequest = new DBRequest();
        String sql = "delete from t_monitor_role where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, roleParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
        return true;
    }
}
