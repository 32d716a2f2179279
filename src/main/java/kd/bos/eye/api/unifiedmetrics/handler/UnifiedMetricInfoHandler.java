/*
 * Looks up a single source metric by name across all unified metric groups from the default meta
 * reader and returns it in an ApiResponse as JSON. The metric query parameter is compared with
 * each metric's item, ignoring case. With no parameter or no match the data is null, while the
 * code and message still report success.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.MetricSpiServiceLoader;
import kd.bos.eye.api.unifiedmetrics.entity.SpecificSourceMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class UnifiedMetricInfoHandler extends AbstractHttpHandler {
    @Override
    public void handle0(HttpExchange httpExchange) throws IOException {
        ApiResponse<SpecificSourceMetrics> response = new ApiResponse<>();
        Map<String, String> params = ExchangeVueUtils.parseParameters(httpExchange);

        String metricName = params.get("metric");

        MetricSpiServiceLoader loader = new MetricSpiServiceLoaderImpl();

        List<UnifiedMetrics> all = loader.loadMetaReader().provide();

        SpecificSourceMetrics ret = null;
        if (StringUtils.isNotEmpty(metricName)) {
            for (UnifiedMetrics metric : all) {
                List<SpecificSourceMetrics> metrics = metric.getMetrics();
                for (SpecificSourceMetrics sourceMetrics : metrics) {
                    if (sourceMetrics.getItem().equalsIgnoreCase(metricName)) {
                        ret = sourceMetrics;
                        // break leaves only the inner loop, so the outer loop keeps scanning later
                        // groups and a later match replaces an earlier one; for example, the same
                        // item in groups 1 and 3 yields the entry from group 3.
                        break;
                    }
                }
            }
        }

        response.setData(ret);
        response.setCode(0);
        response.setMsg("success");
        writeJson(JSONUtils.toString(response), httpExchange);
    }
}
