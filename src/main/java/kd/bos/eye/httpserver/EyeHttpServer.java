/*
 * Wraps the JDK HttpServer on one port with a fixed pool of four threads named eye-http-1,
 * eye-http-2 and so on. Contexts are registered with addHandler, and then start attaches the pool
 * and begins serving.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class EyeHttpServer {

    public static final String THREAD_NAME = "eye-http";

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicLong id = new AtomicLong();
    
    public EyeHttpServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        this.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, THREAD_NAME + "-" + id.incrementAndGet());
            }
        });
    }

    public void addHandler(String context, HttpHandler handler) {
        server.createContext(context, handler);
    }

    public void addHandler(String context, HandlerProvider provider) {
        // The provider is called once here, and the returned handler serves every request of that
        // context.
        server.createContext(context, provider.get());
    }

    public void start() throws IOException {
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        // Stops at once without waiting for open exchanges, then shuts the pool down so already
        // queued tasks can still finish.
        server.stop(0);
        executor.shutdown();
    }
}
