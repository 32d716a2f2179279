/*
 * Extends the shared query condition with a user token string, which callers set and read
 * alongside the inherited criteria.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import kd.bos.eye.spi.QueryCondition;

/**
 * 带用户token的查询条件
 */
public class TokenQueryCondition extends QueryCondition {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
