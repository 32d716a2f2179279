/*
 * Lists unified metric metadata, optionally narrowed to one view. Inside each UnifiedMetrics
 * group, the graph query parameter keeps only the source metrics whose graph string contains it,
 * and groups left empty are dropped. Metadata comes from the default meta reader on every request,
 * and the result is written in an ApiResponse as JSON.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.unifiedmetrics.MetricSpiServiceLoader;
import kd.bos.eye.api.unifiedmetrics.entity.SpecificSourceMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class UnifiedMetaMetricsHandler extends AbstractHttpHandler {
    @Override
    public void handle0(HttpExchange httpExchange) throws IOException {
        ApiResponse<List<UnifiedMetrics>> response = new ApiResponse<>();
        Map<String, String> params = ExchangeVueUtils.parseParameters(httpExchange);

        String graph = params.get("graph");

        MetricSpiServiceLoader loader = new MetricSpiServiceLoaderImpl();

        List<UnifiedMetrics> all = loader.loadMetaReader().provide();

        List<UnifiedMetrics> filterList = new ArrayList<>(all.size());
        // When the graph parameter is absent or empty, every group is returned unchanged.
        if (StringUtils.isNotEmpty(graph)) {
            // 过滤
            for (UnifiedMetrics metric : all) {
                // contains is a substring test, so "line" matches a graph value of "line,bar" as
                // well as one of "line".
                List<SpecificSourceMetrics> metrics = metric.getMetrics().stream().filter(m -> m.getGraph().contains(graph)).collect(Collectors.toList());
                if (!metrics.isEmpty()) {
                    // The group object from the reader is changed in place, not copied, before it
                    // is added to the result.
                    metric.setMetrics(metrics);
                    filterList.add(metric);
                }
            }

        } else {
            filterList.addAll(all);
        }

        response.setData(filterList);
        response.setCode(0);
        response.setMsg("success");
        writeJson(JSONUtils.toString(response), httpExchange);
    }
}
