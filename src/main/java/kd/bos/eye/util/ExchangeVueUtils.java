/*
 * Reads input from a JDK HttpServer exchange and can end an exchange with a redirect. The JSON
 * readers and parsePostParameters all take the body through readBody, which reads the body stream
 * to its end and closes it. A later call on the same exchange therefore cannot see the body again,
 * so use at most one body-reading method per request. parseParameters merges the query string with
 * the form body.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.util.JSONUtils;

/**
 * 读取前端（Vue）请求：JSON 请求体、查询串与表单参数，及重定向
 */
public class ExchangeVueUtils {

    /**
     * 请求体 JSON 转为对象，请求体为空时返回 null
     */
    public static <T> T parseJsonFromPost(HttpExchange exchange, Class<T> clazz) throws IOException {
        String body = readBody(exchange);
        // A body that is empty or only whitespace gives null instead of reaching JSONUtils, so
        // callers must check for null.
        return body.trim().isEmpty() ? null : JSONUtils.cast(body, clazz);
    }

    /**
     * 请求体 JSON 数组转为集合，如 (exchange, List.class, X.class)
     */
    @SuppressWarnings("rawtypes")
    public static <T> T parseJsonFromPost(HttpExchange exchange, Class<? extends Collection> collectionClass, Class<?> elementClass) throws IOException {
        String body = readBody(exchange);
        return body.trim().isEmpty() ? null : JSONUtils.cast(body, collectionClass, elementClass);
    }

    public static <T> T parsePostJson(HttpExchange exchange, Class<T> clazz) throws IOException {
        return parseJsonFromPost(exchange, clazz);
    }

    /**
     * 查询串参数，POST 时再加上表单请求体参数
     */
    public static Map<String, String> parseParameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            // Body values are added after the query string, so they win on a shared name: ?a=1
            // with the body a=2 gives a=2.
            params.putAll(parsePostParameters(exchange));
        }
        return params;
    }

    /**
     * 表单请求体 a=1&b=2 的参数（JSON 请求体整体成为唯一的参数名）
     */
    public static Map<String, String> parsePostParameters(HttpExchange exchange) throws IOException {
        return EyeUriQuery.toMap(readBody(exchange).trim());
    }

    public static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        // A length of -1 tells HttpServer that the response has no body; the exchange is closed
        // right after, so nothing more can be written to it.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            // The body is always decoded as UTF-8, whatever charset the request's Content-Type
            // names.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
