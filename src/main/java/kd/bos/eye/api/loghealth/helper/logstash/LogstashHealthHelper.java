/*
 * Checks a Logstash node over its HTTP API using the configured base URL and optional user and
 * password. isShutdown sends a short-timeout GET to the root path and treats any exception as the
 * node being down. getLogstashHealthInfo reads the node's event counters and parses in, filtered
 * and out from the JSON reply. Both build a fresh client through createHttpClient and close it in
 * their finally block.
 */
package kd.bos.eye.api.loghealth.helper.logstash;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogstashConfig;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;

public class LogstashHealthHelper {
    private static final Log LOGGER = LogFactory.getLog(LogstashHealthHelper.class);
    private final LogstashConfig logstashConfig;

    public LogstashHealthHelper(LogstashConfig logstashConfig) {
        this.logstashConfig = logstashConfig;
    }

    public boolean isShutdown() {
        HttpClient client = null;
        try {
            client = createHttpClient();
            String eventsUrl = logstashConfig.getUrl() + "/";
            HttpGet get = new HttpGet(eventsUrl);
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setSocketTimeout(5000)
                    .build();
            get.setConfig(requestConfig);
            HttpResponse response = client.execute(get);
            // The status code is not inspected, so any HTTP response, even an error status, counts
            // as the node being up.
            HttpClientUtils.closeQuietly(response);
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }

    public SampleLogstashHealthInfo getLogstashHealthInfo() {
        HttpClient client = createHttpClient();
        String eventsUrl = logstashConfig.getUrl() + "/_node/stats/events?pretty";
        HttpGet get = new HttpGet(eventsUrl);
        SampleLogstashHealthInfo sampleLogstashHealthInfo = new SampleLogstashHealthInfo();
        // The sample time is set before the request so that even a failed read returns a
        // timestamped sample.
        sampleLogstashHealthInfo.setSampleTime(LogHealthConstants.DATE_TIME_FOMATTER.format(LocalDateTime.now()));
        try {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(30000)
                    .setSocketTimeout(30000)
                    .build();
            get.setConfig(requestConfig);
            HttpResponse response = client.execute(get);
            String json = LogHealthUtils.asJson(response.getEntity());
            ObjectMapper objectMapper = new ObjectMapper();
            // 如果json报错，会被外面捕获异常
            JsonNode jsonNode = objectMapper.readTree(json);
            // If "events" or one of its fields is absent, get returns null and the following call
            // throws, which lands in the catch below.
            JsonNode events = jsonNode.get("events");
            sampleLogstashHealthInfo.setIn(events.get("in").asLong());
            sampleLogstashHealthInfo.setFiltered(events.get("filtered").asLong());
            sampleLogstashHealthInfo.setOut(events.get("out").asLong());

            return sampleLogstashHealthInfo;
        } catch (Exception e) {
            // Fields set before the failure keep their values; the rest stay at zero, so a failure
            // on the first read yields only the sample time.
            return sampleLogstashHealthInfo;
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }

    private HttpClient createHttpClient() {
        String username = logstashConfig.getUser();
        String password = logstashConfig.getPassword();
        HttpClient client;
        // Credentials are used only when both user and password are non-null; the stored password
        // is decoded with Encrypters before use.
        if (username != null && password != null) {
            password = Encrypters.decode(password);
            client = HttpClients.custom().setDefaultCredentialsProvider(initCreadentials(username, password)).build();
        } else {
            client = HttpClients.createDefault();
        }
        return client;
    }

    private CredentialsProvider initCreadentials(String username, String password) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm that the client is
        // challenged by.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        return credentialsProvider;
    }
}
