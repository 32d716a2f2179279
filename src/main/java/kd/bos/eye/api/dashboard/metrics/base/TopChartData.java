package kd.bos.eye.api.dashboard.metrics.base;

import kd.bos.eye.spi.BaseChartData;

/**
 * Top N 图表数据
 */
public class TopChartData extends BaseChartData {
}
