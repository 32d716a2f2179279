// Stand-in for the platform's kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig: where the governance
// Elasticsearch is, from the settings apm.storage.es.ip / port / schema / user / password / certpath / certpassword.
package kd.bos.government.storage.impl.elasticsearch.client;

public class ElasticsearchConfig {

    public String getIp() {
        return System.getProperty("apm.storage.es.ip", "127.0.0.1");
    }

    public int getPort() {
        return Integer.getInteger("apm.storage.es.port", 9200);
    }

    public String getSchema() {
        return System.getProperty("apm.storage.es.schema", "http");
    }

    public String getUserName() {
        return System.getProperty("apm.storage.es.user");
    }

    public String getPassword() {
        return System.getProperty("apm.storage.es.password");
    }

    public String getCertPath() {
        return System.getProperty("apm.storage.es.certpath");
    }

    public String getCertPassword() {
        return System.getProperty("apm.storage.es.certpassword");
    }
}
