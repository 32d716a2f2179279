package kd.bos.eye.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.util.JSONUtils;

/**
 * 处理器读取查询参数（AbstractHttpHandler.getParams -> EyeUriQuery）：URL 解码、XSS 转义、无值参数为 ""
 */
class GetParamsTest {

    @Test
    void queryIsDecodedAndEscapedAsHandlersReadIt() throws Exception {
        AbstractHttpHandler handler = new AbstractHttpHandler() {
            @Override
            protected void handle0(HttpExchange exchange) {
            }
        };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/params", ex -> handler.writeJson(JSONUtils.toString(handler.getParams(ex, true)), ex));
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/params?path=%2Fvar%2Flog%2Fa%20b&name=%3Cscript%3E&flag";
            HttpResponse<String> rsp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(202, rsp.statusCode());
            Map<String, Object> params = JSON.parseObject(rsp.body());
            assertEquals("/var/log/a b", params.get("path"));
            assertEquals("&lt;script&gt;", params.get("name"));
            assertEquals("", params.get("flag"));
        } finally {
            server.stop(0);
        }
    }
}
