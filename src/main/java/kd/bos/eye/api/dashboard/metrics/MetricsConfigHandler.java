/*
 * Lists the metric names a widget can use, gathered from every copy of the IMetricsData extension
 * properties file on the classpath. All copies load into one Properties object, so a name
 * registered twice keeps the value from the file read last. The result is sorted by name and
 * returned as pairs of metric name and trimmed class name; any error sets code -1.
 */
package kd.bos.eye.api.dashboard.metrics;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 微件可选的指标: 以扩展名注册的全部 IMetricsData (META-INF/kd-extensions/kd.bos.eye.spi.IMetricsData.properties)
 */
public class MetricsConfigHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(MetricsConfigHandler.class);

    private static final String EXTENSION_RESOURCE = "META-INF/kd-extensions/" + IMetricsData.class.getName() + ".properties";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Properties names = new Properties();
            // getResources returns each jar's copy of the file, not just the first.
            Enumeration<URL> urls = MetricsConfigHandler.class.getClassLoader().getResources(EXTENSION_RESOURCE);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    names.load(in);
                }
            }
            List<Map<String, String>> metrics = new ArrayList<>(names.size());
            // A TreeSet gives a stable alphabetical order, as Properties has none.
            for (String name : new TreeSet<>(names.stringPropertyNames())) {
                Map<String, String> metric = new HashMap<>(2);
                metric.put("metrics", name);
                // Trimming removes trailing spaces, which Properties keeps in values.
                metric.put("className", names.getProperty(name).trim());
                metrics.add(metric);
            }
            response.setData(metrics);
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Query metrics config error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
