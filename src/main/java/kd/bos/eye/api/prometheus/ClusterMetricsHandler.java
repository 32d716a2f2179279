/*
 * Serves one combined Prometheus text for the whole cluster. handle checks the Basic credentials.
 * collectAllNodesMetrics then starts from this node's own text, taken from PrometheusMetricsUtils,
 * and fetches every other node's text over HTTP. The caller's Authorization header is forwarded
 * unchanged, so each peer checks the same credentials. Remote fetches run on a shared pool and are
 * joined with a latch before the merged text is written back.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.util.ClusterUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 拉取集群中所有节点的prometheus指标
 *
 */
public class ClusterMetricsHandler implements HttpHandler {

    /**
     * The pool is shared by all requests, so at most two peer fetches run at once in the whole
     * process; any further peers queue until a worker is free.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(2);
    /**
     * Both timeouts are in milliseconds; the connect value also limits the wait for a pooled
     * connection, and the read value limits each socket read.
     */
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 1000;
    private static final Log logger = LogFactory.getLog(ClusterMetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        try {
            if (auth(httpExchange)) {
                String metrics = collectAllNodesMetrics(getAuth(httpExchange));
                writeData(metrics, httpExchange);
            } else {
                writeData("access denied: auth failed.", httpExchange);
            }
        } catch (IllegalArgumentException e) {
            writeData("access denied: " + e.getMessage(), httpExchange);
        }
    }

    protected void writeData(String text, HttpExchange httpExchange) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Every outcome, a denial included, is sent with status 200, so a denial shows only as the
        // "access denied" prefix of the body; the peer loop relies on that prefix.
        httpExchange.sendResponseHeaders(200, bytes.length);
        OutputStream outputStream = httpExchange.getResponseBody();
        outputStream.write(bytes);
        httpExchange.close();
    }

    private boolean auth(HttpExchange httpExchange) {
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        if (authorization == null) {
            throw new IllegalArgumentException("authorization information can not be null.");
        }
        String auth = authorization.get(0);
        //去掉"Basic "前缀 剩余部分为base64编码的account:secret
        auth = auth.substring(6);
        String userPass = new String(Base64.getDecoder().decode(auth));
        int indexOf = userPass.indexOf(":");
        // The split is at the first colon, so "ops:a:b" gives account "ops" and secret "a:b".
        String account = userPass.substring(0, indexOf);
        String secret = userPass.substring(indexOf + 1);
        return HealthCheckConfig.checkAuth(account, Encrypters.decode(secret));
    }

    private String getAuth(HttpExchange httpExchange) {
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        if (authorization == null) {
            throw new IllegalArgumentException("authorization information can not be null.");
        }
        return authorization.get(0);
    }

    /**
     * 收集所有节点的prometheus指标
     *
     * @return 所有节点拼接后的metrics字符串
     */
    private String collectAllNodesMetrics(String auth) {
        //本节点的指标直接在本地获取 略过集群中的自身节点避免重复收集
        List<NodeInfo> sortedNodeInfos = ClusterUtils.getSortedNodeInfos()
                .stream()
                .filter(nodeInfo -> !nodeInfo.getInstanceId().equals(Instance.getInstanceId()))
                .collect(Collectors.toList());
        // Counts peers only, because this node's text is read locally on the next line; with no
        // peers the count is zero and await returns at once.
        CountDownLatch countDownLatch = new CountDownLatch(sortedNodeInfos.size());
        StringBuilder metrics = new StringBuilder(PrometheusMetricsUtils.getPrometheusMetricsText());
        for (NodeInfo nodeInfo : sortedNodeInfos) {
            EXECUTOR_SERVICE.submit(new Thread(() -> {
                HashMap<String, String> header = new HashMap<>();
                header.put("Authorization", auth);
                String url = "http://" + nodeInfo.getHostIp() + ":" + nodeInfo.getHostMonitorPort() + "/monitor/eye/prometheusmetrics";
                try {
                    String result = getMetricsByHttp(url, header, CONNECTION_TIMEOUT, READ_TIMEOUT);
                    // Peers answer a denial with status 200 as well, so a body starting with
                    // "access denied" is dropped rather than merged.
                    if (!result.startsWith("access denied")) {
                        // Pool threads append concurrently, so each append holds the builder's
                        // lock; node texts appear in the order the fetches finish, not in sorted
                        // order.
                        synchronized (metrics) {
                            metrics.append(result);
                        }
                    }
                } catch (IOException e) {
                    logger.error("collect prometheus metrics on " + nodeInfo.getHostIp() + " failed. ERROR_INFO: ", e);
                } finally {
                    // Counting down in finally stops await from hanging when a fetch fails,
                    // including failures other than IOException.
                    countDownLatch.countDown();
                }
            }, "Monitor-CollectPrometheusMetrics"));
        }
        try {
            // Waits with no timeout of its own; each fetch is bounded by the 1000 ms connect and
            // read timeouts instead. If interrupted, the text gathered so far is returned.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error("Thread of prometheus metrics is interrupted.", e);
        }

        synchronized (metrics) {
            return metrics.toString();
        }
    }

    private String getMetricsByHttp(String url, Map<String, String> headers, int connectionTimeout, int readTimeout) throws IOException {
        // A new client is built for each call and closed by try-with-resources;
        // useSystemProperties takes proxy and similar settings from JVM system properties. The
        // body is returned whatever the status code.
        try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(
                RequestConfig.custom()
                        .setConnectionRequestTimeout(connectionTimeout)
                        .setConnectTimeout(connectionTimeout)
                        .setSocketTimeout(readTimeout)
                        .build())
                .build()) {
            HttpGet httpGet = new HttpGet(url);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpGet.setHeader(entry.getKey(), entry.getValue());
            }
            HttpResponse response = client.execute(httpGet);
            return EntityUtils.toString(response.getEntity());
        }
    }
}
