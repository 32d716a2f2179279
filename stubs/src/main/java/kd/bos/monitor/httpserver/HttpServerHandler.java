// Stand-in for the platform's kd.bos.monitor.httpserver.HttpServerHandler: the extension (named by webserver.type) that mounts a monitor HttpHandler on another web server.
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

public interface HttpServerHandler {

    void addHandler(Object server, String context, HttpHandler handler);
}
