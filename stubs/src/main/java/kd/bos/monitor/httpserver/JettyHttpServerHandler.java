// Stand-in for the platform's Jetty HttpServerHandler extension ("jetty"): serves a monitor HttpHandler as a servlet of a Jetty ServletContextHandler.
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class JettyHttpServerHandler implements HttpServerHandler {

    private static final Map<Object, Set<String>> MAPPED = new WeakHashMap<>();

    @Override
    public void addHandler(Object server, String context, HttpHandler handler) {
        // like com.sun.net.httpserver: "/x/" and "/x/*" are prefixes, anything else an exact path
        String pathSpec = context.endsWith("/") ? context + "*" : context;
        synchronized (MAPPED) {
            if (!MAPPED.computeIfAbsent(server, k -> ConcurrentHashMap.newKeySet()).add(pathSpec)) {
                return;
            }
        }
        ((ServletContextHandler) server).addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                ServletExchangeImpl exchange = new ServletExchangeImpl(req, resp);
                try {
                    handler.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        }), pathSpec);
    }
}
