/*
 * Wraps an Elasticsearch high-level REST client that is built once, in the constructor, from
 * ElasticsearchConfig. The config decides between plain HTTP and HTTPS, with either the default
 * SSL context or a PKCS12 trust store, and whether basic credentials are attached. search passes
 * requests to that client and turns every failure into an empty SearchResponse. close releases it.
 */
package kd.bos.eye.api.dashboard.es;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * @Description es客户端
 */
public class EsClient {
    private static final Log logger = LogFactory.getLog(EsClient.class);
    /**
     * Stays null if buildClient fails. search then catches the resulting exception and returns an
     * empty response.
     */
    private RestHighLevelClient esClient;

    public EsClient() {
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        buildClient(elasticsearchConfig);
    }

    /**
     * 执行查询操作
     *
     * @param searchRequest 请求参数
     * @param options       请求选项
     * @return SearchResponse
     */
    public SearchResponse search(SearchRequest searchRequest, RequestOptions options) {
        try {
            // Every exception is caught and only its message is logged, so callers cannot tell a
            // failed query from an empty result.
            return this.esClient.search(searchRequest, options);
        } catch (Exception e) {
            EsClient.logger.error("monitor dashboard query metrics error,msg={}", e.getMessage());
        }
        //查询失败时返回空响应
        return new SearchResponse();
    }

    private void buildClient(ElasticsearchConfig config) {
        try {
            String userName = config.getUserName();
            String password = config.getPassword();
            SSLContext sslContext;
            // The SSL context is only built when the scheme is exactly "https"; any other scheme
            // leaves it null.
            if ("https".equals(config.getSchema())) {
                if (StringUtils.isEmpty(config.getCertPath())) {
                    // With no certificate path, the platform's default trust material is used.
                    sslContext = SSLContexts.createDefault();
                } else {
                    Path trustStorePath = Paths.get(config.getCertPath());
                    KeyStore trustStore;
                    // The certificate path must point to a PKCS12 store, opened with the
                    // configured certificate password.
                    trustStore = KeyStore.getInstance("pkcs12");
                    InputStream is = Files.newInputStream(trustStorePath);
                    trustStore.load(is, config.getCertPassword().toCharArray());

                    SSLContextBuilder sslContextBuilder = SSLContexts.custom()
                            .loadTrustMaterial(trustStore, null);
                    sslContext = sslContextBuilder.build();
                }
            } else {
                sslContext = null;
            }
            // Credentials are attached only when both user name and password are non-null; if
            // either is missing, the client connects without authentication.
            if (userName == null || password == null) {
                this.esClient = new RestHighLevelClient(RestClient.builder(
                        new HttpHost(config.getIp(), config.getPort(), config.getSchema())).setHttpClientConfigCallback(httpClientBuilder -> {
                    httpClientBuilder.setSSLContext(sslContext);
                    return httpClientBuilder;
                })
                );
            } else {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));

                this.esClient = new RestHighLevelClient(RestClient.builder(
                        new HttpHost(config.getIp(), config.getPort(), config.getSchema())).setHttpClientConfigCallback(httpClientBuilder -> {
                    // Auth caching is turned off, so the credentials provider is asked again for
                    // each request.
                    httpClientBuilder.disableAuthCaching();
                    httpClientBuilder.setSSLContext(sslContext);
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }));
            }
        } catch (Exception e) {
            // Any failure while building the client is logged and not rethrown, so the constructor
            // still returns.
            EsClient.logger.error("dashboard metrics init highLevelAccessClient error", e);
        }
    }

    public void close() {
        try {
            // The null check covers the case where client construction failed.
            if (this.esClient != null) {
                this.esClient.close();
            }
        } catch (IOException e) {
            EsClient.logger.error(e);
        }
    }
}
