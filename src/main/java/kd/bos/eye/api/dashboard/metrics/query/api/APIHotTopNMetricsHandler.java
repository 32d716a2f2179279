/*
 * Serves the hot-API dashboard chart. query hands the "hotAPI" type to the shared loader, which
 * ranks APIs by call count and returns chart-ready top-N data.
 */
package kd.bos.eye.api.dashboard.metrics.query.api;

import kd.bos.eye.api.dashboard.metrics.base.TopChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;

public class APIHotTopNMetricsHandler extends APITopNMetricsAbstractHandler implements IMetricsData {

    protected static final String TOP_HOT_API_TYPE = "hotAPI";

    @Override
    public TopChartData query(BaseQueryParameter parameter) {
        return super.loadData(TOP_HOT_API_TYPE, parameter);
    }
}
