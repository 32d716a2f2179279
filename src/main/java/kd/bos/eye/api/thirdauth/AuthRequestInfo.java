/*
 * Immutable holder for the five values of a third-party authentication request. isComplete is the
 * check that the four required values are present before the request is acted on.
 */
package kd.bos.eye.api.thirdauth;

import kd.bos.util.StringUtils;

/**
 * 第三方认证请求参数
 */
public class AuthRequestInfo {

    private final String user;
    private final String role;
    private final String source;
    private final String token;
    private final String context;

    public AuthRequestInfo(String user, String role, String source, String token, String context) {
        this.user = user;
        this.role = role;
        this.source = source;
        this.token = token;
        this.context = context;
    }

    /**
     * user、role、source、token 必填，context 可选
     */
    public boolean isComplete() {
        // Context is not tested, so a null or empty context still passes. A null or empty value in
        // any one of the other four makes the result false.
        return StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(role)
                && StringUtils.isNotEmpty(source) && StringUtils.isNotEmpty(token);
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public String getSource() {
        return source;
    }

    public String getToken() {
        return token;
    }

    public String getContext() {
        return context;
    }
}
