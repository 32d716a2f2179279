/*
 * Runs a metric query for the front end: it binds the POST body to a TokenQueryCondition, attaches
 * the caller's token, passes the condition to the default query service from
 * MetricSpiServiceLoaderImpl and writes the returned chart data in an ApiResponse as JSON. No
 * exception is caught here, so a failure to parse or to query propagates out of handle0.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.unifiedmetrics.MetricSpiServiceLoader;
import kd.bos.eye.api.unifiedmetrics.entity.TokenQueryCondition;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class MetricQueryHandler extends AbstractHttpHandler {
    @Override
    public void handle0(HttpExchange httpExchange) throws IOException {
        ApiResponse<BaseChartData> response = new ApiResponse<>();

        MetricSpiServiceLoader loader = new MetricSpiServiceLoaderImpl();

        TokenQueryCondition condition = ExchangeVueUtils.parseJsonFromPost(httpExchange, TokenQueryCondition.class);

        // 注入用户token
        String token = EyeAuther.getToken(httpExchange);
        // Setting the token after parsing replaces any token value that the body supplied with the
        // one taken from the request.
        condition.setToken(token);

        BaseChartData chartData = loader.loadQueryService().query(condition);

        response.setData(chartData);
        response.setCode(0);
        response.setMsg("success");

        writeJson(JSONUtils.toString(response), httpExchange);
    }
}
