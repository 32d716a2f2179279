/*
 * Serves the connection-pool chart file through ChartJsonHandler's resource constructor.
 */
package kd.bos.eye.api.jmx.chart;

/**
 * 数据库连接池的图表定义
 */
public class ConnectPoolChartJsonHandler extends ChartJsonHandler {

    public ConnectPoolChartJsonHandler() {
        super("/bos-monitor/jmx/connectcharts.json");
    }
}
