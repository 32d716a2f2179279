/*
 * Serves the slow-API dashboard chart. query hands the "slowAPI" type to the shared loader, which
 * ranks APIs by response time and returns chart-ready top-N data.
 */
package kd.bos.eye.api.dashboard.metrics.query.api;

import kd.bos.eye.api.dashboard.metrics.base.TopChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;

public class APISlowTopNMetricsHandler extends APITopNMetricsAbstractHandler implements IMetricsData {

    protected static final String TOP_SLOW_API_TYPE = "slowAPI";

    @Override
    public TopChartData query(BaseQueryParameter parameter) {
        return super.loadData(TOP_SLOW_API_TYPE, parameter);
    }
}
