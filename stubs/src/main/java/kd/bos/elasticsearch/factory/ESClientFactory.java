// Stand-in for the platform's kd.bos.elasticsearch.factory.ESClientFactory: builds a client (Basic auth with the decoded
// password, JKS truststore for https) and checks that the cluster answers before handing it out.
package kd.bos.elasticsearch.factory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.config.ESConfig;
import kd.bos.encrypt.Encrypters;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ESClientFactory {

    public static ESRestClient getClient(ESConfig config) {
        String[] hosts = config.getHost().split(",");
        HttpHost[] httpHosts = new HttpHost[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            httpHosts[i] = HttpHost.create(config.getSchema() + "://" + hosts[i].trim());
        }
        RestClientBuilder builder = RestClient.builder(httpHosts);
        builder.setHttpClientConfigCallback(httpClientBuilder -> {
            if (config.getUser() != null && config.getPassword() != null) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(config.getUser(), Encrypters.decode(config.getPassword())));
                httpClientBuilder.setDefaultCredentialsProvider(credentials);
            }
            if (config.getCertPath() != null && !config.getCertPath().isEmpty()) {
                try (InputStream in = new FileInputStream(config.getCertPath())) {
                    KeyStore trustStore = KeyStore.getInstance("jks");
                    trustStore.load(in, config.getCertPassword() == null ? null
                            : Encrypters.decode(config.getCertPassword()).toCharArray());
                    SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(trustStore, null).build();
                    httpClientBuilder.setSSLContext(sslContext);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return httpClientBuilder;
        });
        ESRestClient client = new ESRestClient(builder.build());
        try {
            client.execute(new Request("GET", "/"));
        } catch (Exception e) {
            try {
                client.close();
            } catch (Exception ignore) {
            }
            throw new IllegalStateException("elasticsearch " + config.getHost() + " is not reachable", e);
        }
        return client;
    }
}
