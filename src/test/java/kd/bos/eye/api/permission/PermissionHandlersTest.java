/*
 * Drives the role and user endpoints, which pick their action from a numeric requestType in the
 * body, and checks what a session may do afterwards. send builds each body from alternating key
 * and value arguments, and passwords are RSA-encrypted per user through rsaEncrypt. Tests log in
 * as other users or change the init password, so the after-each hook logs back in with INIT_USER
 * and INIT_PASSWORD. The last test restores that password in finally, before the hook runs.
 */
package kd.bos.eye.api.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestBase;

/**
 * Roles (/eye/permission/role), users (/eye/permission/user) and what a user's role lets it do.
 */
class PermissionHandlersTest extends EyeTestBase {

    private static final String ROLE = "/monitor/eye/permission/role";
    private static final String USER = "/monitor/eye/permission/user";

    @AfterEach
    void backToAdmin() throws Exception {
        login(INIT_USER, INIT_PASSWORD);
    }

    /**
     * kv must alternate String keys with their values; with an odd length the last key has no
     * value and the loop throws.
     */
    private static JSONObject send(String path, Object... kv) throws Exception {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        return post(path, body);
    }

    /**
     * Looks a role up by name in the role list (requestType 1) and returns null when it is absent.
     */
    private static String roleId(String roleName) throws Exception {
        for (Object r : send(ROLE, "requestType", "1").getJSONObject("data").getJSONArray("roleList")) {
            if (roleName.equals(((JSONObject) r).getString("roleName"))) {
                return ((JSONObject) r).getString("id");
            }
        }
        return null;
    }

    /**
     * requestType 0 adds a user; success is asserted here so later steps can rely on the user
     * existing.
     */
    private static void addUser(String name, String password, String role, LocalDate expireDate) throws Exception {
        JSONObject rsp = send(USER, "requestType", "0", "userName", name, "userPassword", rsaEncrypt(name, password),
                "userRole", role, "userDescription", "test user", "expireDate", expireDate.toString());
        assertEquals(0, rsp.getIntValue("code"), rsp.toJSONString());
    }

    private static String loginMsg(String user, String password) throws Exception {
        return JSON.parseObject(loginCall(user, password, null).body()).getString("msg");
    }

    @Test
    void rolesAreAddedCheckedViewedEditedAndDeleted() throws Exception {
        // For roles the test uses requestType 0 to add, 4 to check a name for duplicates, 1 to
        // list roles with the permission tree, 2 to edit, 5 to read the checked resources and 3 to
        // delete.
        assertEquals(0, send(ROLE, "requestType", "0", "roleName", "t-role", "roleResource", "[\"config\",\"config-opLog\"]",
                "roleDescription", "d").getIntValue("code"));
        assertTrue(send(ROLE, "requestType", "4", "roleName", "t-role").getJSONObject("data").getBooleanValue("isDuplicateRole"));
        assertFalse(send(ROLE, "requestType", "4", "roleName", "t-none").getJSONObject("data").getBooleanValue("isDuplicateRole"));
        JSONObject view = send(ROLE, "requestType", "1").getJSONObject("data");
        assertTrue(view.getJSONArray("permissionData").toJSONString().contains("config-roleList-add"));
        String id = roleId("t-role");

        send(ROLE, "requestType", "2", "id", id, "roleName", "t-role", "roleResource", "[\"logQuery\"]", "roleDescription", "d2");
        // The edit replaces the resource set entirely, so only logQuery remains.
        assertEquals(JSONArray.parseArray("[\"logQuery\"]"),
                send(ROLE, "requestType", "5", "id", id).getJSONObject("data").getJSONArray("defaultChecked"));

        assertTrue(send(ROLE, "requestType", "3", "id", id, "roleName", "t-role").getJSONObject("data").getBooleanValue("isDeleted"));
        assertEquals(null, roleId("t-role"));
        // The built-in admin role is not deleted.
        assertFalse(send(ROLE, "requestType", "3", "id", roleId("admin"), "roleName", "admin").getJSONObject("data").getBooleanValue("isDeleted"));
    }

    @Test
    void newUserChangesItsPasswordThenGetsWhatItsRoleHasOnly() throws Exception {
        send(ROLE, "requestType", "0", "roleName", "t-viewer", "roleResource", "[\"config\",\"config-opLog\"]", "roleDescription", "d");
        addUser("tuser01", "Pass@0001", "t-viewer", LocalDate.now().plusDays(30));
        assertTrue(send(USER, "requestType", "4", "userName", "tuser01").getJSONObject("data").getBooleanValue("isDuplicateUser"));

        login("tuser01", "Pass@0001");
        // A new user's first call is refused with a message asking for a password change, and
        // requestType 5 reports the user as new.
        assertTrue(post("/monitor/eye/opLog", Map.of()).getString("msg").contains("修改密码"));
        assertEquals("true", send(USER, "requestType", "5", "userName", "tuser01").getJSONObject("data").getString("isNewUser"));
        // requestType 6 sets the new password; isUsedPassword false shows it was accepted as one
        // not used before.
        JSONObject changed = send(USER, "requestType", "6", "userName", "tuser01", "userPassword", rsaEncrypt("tuser01", "Pass@0002"));
        assertFalse(changed.getJSONObject("data").getBooleanValue("isUsedPassword"), changed.toJSONString());

        assertEquals(0, post("/monitor/eye/opLog", Map.of()).getIntValue("code"));
        // The role grants only config and config-opLog, so the op log now answers while the role
        // list and adding users are refused.
        assertEquals("No permission", send(ROLE, "requestType", "1").getString("msg"));
        assertEquals("[\"config\",\"config-opLog\"]", get("/monitor/eye/user/info").getJSONObject("data").getString("userPermission"));
        assertEquals(-1, send(USER, "requestType", "0", "userName", "tuser09", "userPassword", rsaEncrypt("tuser09", "x")).getIntValue("code"));

        // URL-encoded because the encrypted text travels in a query string; secondAuth answers 1
        // for the current password and 0 for the old one.
        String pw = URLEncoder.encode(rsaEncrypt("tuser01", "Pass@0002"), StandardCharsets.UTF_8);
        assertEquals("1", get("/monitor/eye/secondAuth?password=" + pw).getJSONObject("data").getString("authType"));
        pw = URLEncoder.encode(rsaEncrypt("tuser01", "Pass@0001"), StandardCharsets.UTF_8);
        assertEquals("0", get("/monitor/eye/secondAuth?password=" + pw).getJSONObject("data").getString("authType"));
        assertEquals(0, post("/monitor/eye/hasPermission", Map.of("permission", "config-opLog")).getIntValue("code"));
    }

    @Test
    void expiredLockedOrDeletedUsersCannotLogIn() throws Exception {
        // With an expire date of yesterday the login is refused, until an edit (requestType 2)
        // moves the date to tomorrow.
        addUser("tuser02", "Pass@0001", "admin", LocalDate.now().minusDays(1));
        assertEquals("User password has expired", loginMsg("tuser02", "Pass@0001"));
        send(USER, "requestType", "2", "userName", "tuser02", "userRole", "admin", "expireDate", LocalDate.now().plusDays(1).toString());
        assertEquals("success", loginMsg("tuser02", "Pass@0001"));

        // The init user cannot be deleted: cantDel comes back true.
        assertEquals("true", send(USER, "requestType", "3", "userName", INIT_USER).getJSONObject("data").getString("cantDel"));
        send(USER, "requestType", "3", "userName", "tuser02");
        assertEquals("User does not exist or password is incorrect", loginMsg("tuser02", "Pass@0001"));

        addUser("tuser03", "Pass@0001", "admin", LocalDate.now().plusDays(1));
        // Eight wrong passwords each get the ordinary message, and the next try with the right
        // password reports the lock.
        for (int i = 0; i < 8; i++) {
            assertEquals("User does not exist or password is incorrect", loginMsg("tuser03", "wrong"));
        }
        assertTrue(loginMsg("tuser03", "Pass@0001").contains("the account is locked"));
    }

    @Test
    void initUserChangesTheInitPasswordAndThenHasTheAdminRole() throws Exception {
        // Before its initial password is changed, the init user holds only the dbConfig
        // permissions.
        assertEquals("[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]",
                get("/monitor/eye/user/info").getJSONObject("data").getString("userPermission"));
        // Changing the init password requires the old one, and oldPasswordIsTrue confirms it
        // matched.
        JSONObject rsp = send(USER, "requestType", "2", "userName", INIT_USER, "userPassword", rsaEncrypt(INIT_USER, "New@12345"),
                "userOldPassword", rsaEncrypt(INIT_USER, INIT_PASSWORD)).getJSONObject("data");
        assertTrue(rsp.getBooleanValue("oldPasswordIsTrue"), rsp.toJSONString());
        try {
            assertEquals("User does not exist or password is incorrect", loginMsg(INIT_USER, INIT_PASSWORD));
            login(INIT_USER, "New@12345");
            assertTrue(get("/monitor/eye/user/info").getJSONObject("data").getString("userPermission").contains("config-roleList-delete"));
        } finally {
            // Restores INIT_PASSWORD so the after-each login and the other tests keep working.
            send(USER, "requestType", "2", "userName", INIT_USER, "userPassword", rsaEncrypt(INIT_USER, INIT_PASSWORD),
                    "userOldPassword", rsaEncrypt(INIT_USER, "New@12345"));
        }
    }
}
