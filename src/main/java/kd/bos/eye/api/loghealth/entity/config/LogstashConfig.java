/*
 * Carries the Logstash monitoring address plus an optional user and password as a mutable bean
 * whose fields start null until set.
 */
package kd.bos.eye.api.loghealth.entity.config;

/**
 * Logstash配置，url为监控API地址，如http://127.0.0.1:9600
 */
public class LogstashConfig {
    /**
     * The class adds no default port or scheme, so the value is kept exactly as configured.
     */
    private String url;
    private String user;
    private String password;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
