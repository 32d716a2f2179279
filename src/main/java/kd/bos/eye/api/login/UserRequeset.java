/*
 * Plain bean filled from the login body through its setters; it stores the three values exactly as
 * received and does no checking or decryption itself.
 */
package kd.bos.eye.api.login;

/**
 * 登录请求体：用户名、RSA加密后的密码、验证码id
 */
public class UserRequeset {

    private String username;
    private String password;
    private String loginId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
}
