/*
 * Serves the page's index.html for any trace path. The base passed along is the request path up to
 * and including /eye/tc/.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * 链路详情页 /eye/tc/traces/{traceId}（线程堆栈中链路的跳转地址 tc/traces/&lt;traceId&gt;）：返回 Zipkin UI 的 index.html，
 * 由页面按路径显示该链路；base 取请求路径中 /eye/tc/ 及之前的部分
 */
public class TraceHandler extends TraceResourceHandler {

    private static final String TC = "/eye/tc/";

    public TraceHandler(String path) {
        super(path, TC);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getPath();
        // Example: the path /x/eye/tc/traces/abc gives the base /x/eye/tc/, and the page then
        // reads the trace id from its own path.
        writeResource(exchange, "/index.html", uri.substring(0, uri.indexOf(TC) + TC.length()));
    }
}
