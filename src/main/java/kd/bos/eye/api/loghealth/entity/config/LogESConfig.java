/*
 * Holds the connection settings for the log Elasticsearch store as a plain mutable bean: an
 * address, a schema, login credentials and a certificate path with its password. Every field
 * starts null and is filled only through its setter, so readers must handle unset values.
 */
package kd.bos.eye.api.loghealth.entity.config;

/**
 * 日志ES配置
 */
public class LogESConfig {
    private String url;
    private String schema;
    private String user;
    private String password;
    /**
     * certPath and certPassword form a pair, but this class does not check that one is set when
     * the other is.
     */
    private String certPath;
    private String certPassword;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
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

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }
}
