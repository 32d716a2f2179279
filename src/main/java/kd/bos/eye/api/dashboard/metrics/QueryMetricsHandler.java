/*
 * Runs one widget metric query. The posted parameter names a metric, which selects the
 * IMetricsData extension registered under that name, and that extension's query result becomes the
 * response data. A missing body or an unknown metric gives code -1 with the name in the message;
 * exceptions give code -1 with their message.
 */
package kd.bos.eye.api.dashboard.metrics;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 查询微件指标数据: 按微件的指标名(metrics)取 IMetricsData 扩展执行查询
 */
public class QueryMetricsHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(QueryMetricsHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            BaseQueryParameter parameter = ExchangeVueUtils.parseJsonFromPost(exchange, BaseQueryParameter.class);
            // A null parameter gives a null extension directly, so the branch below covers both a
            // missing body and a name with no extension.
            IMetricsData metricsData = parameter == null ? null
                    : ExtensionFactory.getExtensionFacotry(IMetricsData.class).getExtension(parameter.getMetrics());
            if (metricsData == null) {
                response.setCode(-1);
                response.setMsg("Fail. Unsupported metrics: " + (parameter == null ? null : parameter.getMetrics()));
            } else {
                response.setData(metricsData.query(parameter));
                response.setCode(0);
                response.setMsg("success");
            }
        } catch (Exception e) {
            log.error("Query metrics error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
