// Stand-in for the platform's kd.bos.elasticsearch.config.ESConfig: where and how to reach an Elasticsearch cluster.
package kd.bos.elasticsearch.config;

public class ESConfig {
    private final String host;
    private final String user;
    private final String password;
    private final String schema;
    private final String certPath;
    private final String certPassword;

    /** @param host "host:port", several comma separated */
    public ESConfig(String host, String user, String password, String schema, String certPath, String certPassword) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.schema = schema;
        this.certPath = certPath;
        this.certPassword = certPassword;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }
}
