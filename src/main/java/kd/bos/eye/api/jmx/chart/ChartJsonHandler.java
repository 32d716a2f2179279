/*
 * Serves a JSON file bundled on the classpath without changing it. The no-arg constructor uses the
 * chart definitions, and subclasses pass another resource path.
 */
package kd.bos.eye.api.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * 图表页面的图表定义：每个图表通过jolokia轮询的MBean属性
 */
public class ChartJsonHandler extends AbstractHttpHandler {

    private final String resource;

    public ChartJsonHandler() {
        this("/bos-monitor/jmx/charts.json");
    }

    protected ChartJsonHandler(String resource) {
        this.resource = resource;
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // The leading slash makes the path absolute on the classpath. The stream is read whole as
        // UTF-8 and closed by try-with-resources.
        try (InputStream in = ChartJsonHandler.class.getResourceAsStream(resource)) {
            writeJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), exchange);
        }
    }
}
