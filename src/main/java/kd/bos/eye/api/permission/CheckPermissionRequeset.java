/*
 * Request body naming the one permission to be checked.
 */
package kd.bos.eye.api.permission;

public class CheckPermissionRequeset {

    private String permission;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
