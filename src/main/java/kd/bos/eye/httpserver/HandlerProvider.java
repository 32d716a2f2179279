/*
 * Supplies an HttpHandler on demand; EyeHttpServer.addHandler calls get once per registered
 * context.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;

@FunctionalInterface
public interface HandlerProvider {
    HttpHandler get();
}
