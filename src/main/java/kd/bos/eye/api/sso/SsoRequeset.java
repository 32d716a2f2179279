/*
 * Request body for single sign-on login, carrying the credentials map, the client name and a
 * token.
 */
package kd.bos.eye.api.sso;

import java.util.Map;

/**
 * 单点登录请求体：auth{username,password}、client、token
 */
public class SsoRequeset {

    /**
     * Raw Map with no declared key or value types, so readers must cast its entries themselves.
     */
    private Map auth;
    private String client;
    private String token;

    public Map getAuth() {
        return auth;
    }

    public void setAuth(Map auth) {
        this.auth = auth;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
