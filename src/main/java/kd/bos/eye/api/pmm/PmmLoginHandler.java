/*
 * Answers a front-end request for PMM single sign-on with a JSON status rather than an HTTP
 * redirect. handle0 reads the address, account and password from PmmConfig on each request. When
 * an address is set, login posts the credentials to the PMM login endpoint and getCookie picks the
 * session cookie out of the reply. That cookie is handed to the caller through Set-Cookie, and the
 * data block tells the page where to go next.
 */
package kd.bos.eye.api.pmm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * description: pmm单点登录
 */
public class PmmLoginHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(PmmLoginHandler.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 单点登录url拼接部分
     */
    private static final String LOGIN = "login";

    @Override
    public void handle0(HttpExchange httpExchange) throws IOException {
        String url = PmmConfig.getUrl();
        String user = PmmConfig.getUser();
        String password = PmmConfig.getPassword();
        // The reply is shaped as {code, data, msg}: code 0 with a status inside data when the flow
        // ran, and code -1 with the exception message when something thrown outside login reaches
        // the catch.
        Map<String, Object> response = new HashMap<>(4);
        try {
            Map<String, Object> data = new HashMap<>();
            //未配置单点登录地址 则返回unable状态
            if (StringUtils.isNotEmpty(url)) {
                String cookie = login(url, user, password);
                // login catches its own errors and returns null, so a network error and a reply
                // without Set-Cookie both end up here as "failed" rather than as code -1.
                if (cookie == null) {
                    //单点登录失败 则返回登录页地址
                    data.put("status", "failed");
                    data.put("redirectUrl", url.endsWith("/") ? url + LOGIN : url + "/" + LOGIN);
                } else {
                    //单点登录成功 则返回cookie及首页地址
                    httpExchange.getResponseHeaders().add("Set-Cookie", cookie);
                    data.put("status", "success");
                    data.put("redirectUrl", url.endsWith("/") ? url : url + "/");
                }
            } else {
                data.put("status", "unable");
            }
            response.put("code", 0);
            response.put("data", data);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), httpExchange);
    }

    private String login(String url, String user, String password) {
        CloseableHttpClient httpClient = null;
        try {
            // The JVM's default SSL context is used, so an https address is checked against the
            // default trust store.
            SSLContext sslContext = SSLContexts.createSystemDefault();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
            httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
            //url不以/结尾 拼接/
            url = url.endsWith("/") ? url + LOGIN : url + "/" + LOGIN;
            HttpPost loginRequest = new HttpPost(url);
            Map<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            String payload = OBJECT_MAPPER.writeValueAsString(params);
            StringEntity entity = new StringEntity(payload);
            entity.setContentType("application/json");
            loginRequest.setEntity(entity);
            // The status code is never read; success depends only on whether a Set-Cookie header
            // comes back.
            CloseableHttpResponse httpResponse = httpClient.execute(loginRequest);
            Header[] allHeaders = httpResponse.getAllHeaders();
            return getCookie(allHeaders);
        } catch (Exception e) {
            LOGGER.error("pmm login failed.", e);
        } finally {
            // Closing in finally releases the client's connections on both the normal and the
            // error path; a failure to close is ignored.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    private String getCookie(Header[] allHeaders) {
        for (Header header : allHeaders) {
            // Header names are compared exactly, with case, and only the first Set-Cookie value is
            // returned; null means none was present.
            if (header.getName().equals("Set-Cookie")) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Sends a 302 to url carrying the cookie, with no body (length -1), then closes the exchange.
     */
    private void redirectToHome(HttpExchange httpExchange, String url, String cookie) throws IOException {
        httpExchange.getResponseHeaders().add("Set-Cookie", cookie);
        httpExchange.getResponseHeaders().add("Location", url);
        httpExchange.sendResponseHeaders(302, -1L);
        httpExchange.close();
    }

    /**
     * Builds the same login address as handle0, then sends a bodyless 302 to it.
     */
    private void redirectToLogin(HttpExchange httpExchange, String url) throws IOException {
        url = url.endsWith("/") ? url + LOGIN : url + "/" + LOGIN;
        httpExchange.getResponseHeaders().add("Location", url);
        httpExchange.sendResponseHeaders(302, -1L);
        httpExchange.close();
    }
}
