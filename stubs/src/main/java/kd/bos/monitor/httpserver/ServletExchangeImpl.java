// Stand-in for the platform's servlet-backed HttpExchange: a Jetty request/response seen as a com.sun.net.httpserver.HttpExchange.
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletExchangeImpl extends HttpExchange {

    private final HttpServletRequest req;
    private final HttpServletResponse resp;
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private InputStream in;
    private OutputStream out;
    private int responseCode = -1;

    public ServletExchangeImpl(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        for (String name : Collections.list(req.getHeaderNames())) {
            requestHeaders.put(name, Collections.list(req.getHeaders(name)));
        }
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        String query = req.getQueryString();
        return URI.create(req.getRequestURI() + (query == null ? "" : "?" + query));
    }

    @Override
    public String getRequestMethod() {
        return req.getMethod();
    }

    @Override
    public HttpContext getHttpContext() {
        // Always null in this stub, whereas exchanges made by the JDK's com.sun.net.httpserver
        // server return the HttpContext the request was routed to, so a handler that calls
        // getHttpContext() gets null here.
        return null;
    }

    @Override
    public void close() {
        try {
            // Only the response body is closed in this stub; the JDK's HttpExchange.close first
            // closes the request body and then the response body.
            getResponseBody().close();
        } catch (IOException e) {
            // the client is gone
        }
    }

    @Override
    public InputStream getRequestBody() {
        try {
            return in != null ? in : req.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public OutputStream getResponseBody() {
        try {
            return out != null ? out : resp.getOutputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void sendResponseHeaders(int rCode, long responseLength) throws IOException {
        if (responseCode != -1) {
            throw new IOException("headers already sent");
        }
        responseCode = rCode;
        resp.setStatus(rCode);
        for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
            for (String v : e.getValue()) {
                resp.addHeader(e.getKey(), v);
            }
        }
        if (responseLength > 0) {
            resp.setContentLengthLong(responseLength);
        } else if (responseLength == -1) {
            resp.setContentLength(0);
        }
        resp.flushBuffer();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return new InetSocketAddress(req.getRemoteAddr(), req.getRemotePort());
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return new InetSocketAddress(req.getLocalAddr(), req.getLocalPort());
    }

    @Override
    public String getProtocol() {
        return req.getProtocol();
    }

    @Override
    public Object getAttribute(String name) {
        return req.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        req.setAttribute(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        in = i;
        out = o;
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return null;
    }
}
