// Stand-in for the platform's kd.bos.monitor.httpserver.MonitorHttpServer: the monitor HTTP server, a com.sun.net.httpserver server on the port of MONITOR_HTTP_PORT; a route ending in "/*" is a prefix, a route added twice is kept once.
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;

public class MonitorHttpServer {

    private static MonitorHttpServer instance;

    private final HttpServer server;
    private final Set<String> contexts = ConcurrentHashMap.newKeySet();

    private MonitorHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        AtomicInteger id = new AtomicInteger();
        server.setExecutor(Executors.newCachedThreadPool(r -> new Thread(r, "monitor-http-" + id.incrementAndGet())));
        server.start();
    }

    public static synchronized MonitorHttpServer getInstance() {
        if (instance == null) {
            try {
                instance = new MonitorHttpServer(Integer.parseInt(Instance.getMonitorPort()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public void addHandler(String context, HttpHandler handler) {
        // com.sun.net.httpserver matches every context as a prefix: "/x/*" is "/x/"
        String path = context.endsWith("/*") ? context.substring(0, context.length() - 1) : context;
        if (contexts.add(path)) {
            server.createContext(path, handler);
        }
    }
}
