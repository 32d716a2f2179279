/*
 * Contract for answering a metrics query with chart data.
 */
package kd.bos.eye.spi;

public interface IMetricsData {
    public BaseChartData query(BaseQueryParameter parameter);
}
