/*
 * Serves files from a classpath folder under a URL context. handle0 cuts the request path down to
 * the part after the context, defaulting to index.html. writeResource then reads the file,
 * rewrites the page's base tag and sends the file with a content type chosen by its extension.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * 链路追踪页面（gov.trace.reporter.type=zipkin 时）：/eye/tc/* 提供类路径 path（/bos-eye/trd/trace，Zipkin UI 的构建）下的静态资源，
 * 需登录。index.html 的 &lt;base href&gt; 改为 context + "/"，页面的资源、config.json 与 api/v1/* 请求都落在 /eye/tc/ 下。
 */
public class TraceResourceHandler extends AbstractHttpHandler {

    private static final String HEADER = "Content-Type";
    private static final String INDEX = "/index.html";

    // 静态资源路径
    protected final String path;
    // 上下文路径
    private final String context;

    public TraceResourceHandler(String path, String context) {
        this.path = path;
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String reqPath = exchange.getRequestURI().getPath();
        // Everything up to and including the first occurrence of context is dropped. Example:
        // context /eye/tc and path /monitor/eye/tc/app.js give /app.js, while /monitor/eye/tc
        // gives an empty string, which is served as index.html.
        reqPath = reqPath.substring(reqPath.indexOf(context) + context.length());
        if (reqPath.isEmpty() || "/".equals(reqPath)) {
            reqPath = INDEX;
        }
        writeResource(exchange, reqPath, context + "/");
    }

    /**
     * 输出类路径资源 path + reqPath，index.html 的 base 改为 base
     */
    protected void writeResource(HttpExchange exchange, String reqPath, String base) throws IOException {
        byte[] response;
        // Backslashes become slashes and the path is wrapped in slashes before the test, so a ..
        // segment at the start, middle or end is caught; such paths and missing resources both get
        // a bodiless 404.
        try (InputStream in = ("/" + reqPath.replace('\\', '/') + "/").contains("/../") ? null : TraceResourceHandler.class.getResourceAsStream(path + reqPath)) {
            if (in == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            response = in.readAllBytes();
        }
        if (reqPath.endsWith(INDEX)) {
            String text = new String(response, StandardCharsets.UTF_8);
            // Only the first base tag is replaced, so relative URLs in the page resolve against
            // base.
            response = text.replaceFirst("<base href=\"[^\"]*\">", "<base href=\"" + base + "\">").getBytes(StandardCharsets.UTF_8);
        }
        // Extensions not listed here get no Content-Type header.
        if (reqPath.endsWith(".js")) {
            exchange.getResponseHeaders().set(HEADER, "text/javascript; charset=UTF-8");
        } else if (reqPath.endsWith(".css")) {
            exchange.getResponseHeaders().set(HEADER, "text/css; charset=UTF-8");
        } else if (reqPath.endsWith(".html")) {
            exchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
        } else if (reqPath.endsWith(".json")) {
            exchange.getResponseHeaders().set(HEADER, "application/json; charset=UTF-8");
        } else if (reqPath.endsWith(".svg")) {
            exchange.getResponseHeaders().set(HEADER, "image/svg+xml");
        }
        // Every file that is found is answered with status 202 and its exact byte length.
        exchange.sendResponseHeaders(202, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }
}
