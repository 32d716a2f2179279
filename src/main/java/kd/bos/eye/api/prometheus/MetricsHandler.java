/*
 * Returns this node's Prometheus text from PrometheusMetricsUtils after the same Basic credential
 * check that ClusterMetricsHandler makes, and answers "access denied: ..." with status 200 when
 * the header is missing or the check fails.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;

/*
 * get prometheus metrics
 *
 */
public class MetricsHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        try {
            if (auth(httpExchange)) {
                writeData(PrometheusMetricsUtils.getPrometheusMetricsText(), httpExchange);
            } else {
                writeData("access denied: auth failed.", httpExchange);
            }
        } catch (IllegalArgumentException e) {
            writeData("access denied: " + e.getMessage(), httpExchange);
        }
    }

    protected void writeData(String text, HttpExchange httpExchange) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length sent is the UTF-8 byte count, not the character count, so a body with
        // non-ASCII text is framed correctly.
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
        // The decoded bytes are read with the platform default charset; malformed Base64 throws
        // IllegalArgumentException, which handle turns into an "access denied" reply.
        String userPass = new String(Base64.getDecoder().decode(auth));
        int indexOf = userPass.indexOf(":");
        String account = userPass.substring(0, indexOf);
        String secret = userPass.substring(indexOf + 1);
        // The secret goes through Encrypters.decode before HealthCheckConfig.checkAuth receives it
        // together with the account.
        return HealthCheckConfig.checkAuth(account, Encrypters.decode(secret));
    }
}
