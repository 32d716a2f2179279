/*
 * Extends User with the request type and the previous password; UserDao takes it as input for
 * adding, editing, changing the password of and deleting users.
 */
package kd.bos.eye.api.permission.entity;

/**
 * 用户请求：requestType 见 RequestTypeEnum，userPassword/userOldPassword 为RSA密文
 */
public class UserRequest extends User {

    private String requestType;
    private String userOldPassword;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getUserOldPassword() {
        return userOldPassword;
    }

    public void setUserOldPassword(String userOldPassword) {
        this.userOldPassword = userOldPassword;
    }
}
