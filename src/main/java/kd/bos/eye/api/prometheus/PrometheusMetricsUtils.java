/*
 * Renders the Dropwizard registry from MetricSystem as Prometheus text for this one instance. For
 * each metric, a converter cleans up the name and writes a "# TYPE" line, then a sample line
 * labelled with appName, instanceId and ip. snapshotToText expands timers and histograms into
 * quantile samples plus a count. The labels come from static fields set once at class load, so
 * every labelled line from one process carries the same three values.
 */
package kd.bos.eye.api.prometheus;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.util.NetAddressUtils;

public class PrometheusMetricsUtils {

    /**
     * The registry object is fetched once, but its gauges and meters are read from it again on
     * each call to getPrometheusMetricsText.
     */
    private static final MetricRegistry METRICS_REGISTRY = MetricSystem.getMetricRegistry();

    private static final String INSTANCE_ID = Instance.getInstanceId();

    private static final String APP_NAME = Instance.getAppName();

    private static final String NEW_LINE = "\n";

    private static final String BLANK = " ";

    private static final String INSTANCE_IP = NetAddressUtils.getLocalIpAddress();

    /**
     * Filled in by String.format in the order appName, instanceId, ip, and placed straight after
     * the metric name with no space.
     */
    private static final String COMMON_ADDITION_LABEL = "{appName=\"%s\",instanceId=\"%s\",ip=\"%s\"}";

    /**
     * The same three labels plus quantile; snapshotToText uses it for each of its six quantile
     * lines.
     */
    private static final String QUANTILE_ADDITION_LABEL = "{appName=\"%s\",instanceId=\"%s\",ip=\"%s\",quantile=\"%s\"}";

    private static final String GAUGE_TYPE = "gauge";

    private static final String COUNTER_TYPE = "counter";

    private static final String SUMMARY_TYPE = "summary";

    /**
     * A multiplier of one, so histogram quantiles are written in the units they were recorded in.
     */
    private static final double HISTOGRAM_FACTOR = 1.0;

    /**
     * Equals 1 / 1,000,000,000; timer snapshots hold nanoseconds, so a median of 2,500,000 ns is
     * written as 0.0025 seconds.
     */
    private static final double SUMMARY_FACTOR = 1.0 / TimeUnit.SECONDS.toNanos(1);

    private static final String PERCENTILE_50 = "0.5";

    private static final String PERCENTILE_75 = "0.75";

    private static final String PERCENTILE_95 = "0.95";

    private static final String PERCENTILE_98 = "0.98";

    private static final String PERCENTILE_99 = "0.99";

    private static final String PERCENTILE_999 = "0.999";

    /**
     * 打点到prometheus的最终格式
     * metricName{appName="",instanceId="",ip="",[extra="",]}  value
     *
     * @return 拼好的metrics字符串
     */
    public static String getPrometheusMetricsText() {
        // Only gauges and meters from the registry are rendered into the returned text.
        SortedMap<String, Gauge> gauges = METRICS_REGISTRY.getGauges();
        StringBuilder gaugesSb = gaugesToText(gauges);

        SortedMap<String, Meter> meters = METRICS_REGISTRY.getMeters();
        // Meter lines are appended onto the gauge builder. The extra newline ends the text with a
        // blank line, which keeps node texts apart when ClusterMetricsHandler concatenates them.
        StringBuilder metersSb = metersToText(meters);

        //拼接prometheus metrics字符串
        return gaugesSb
                .append(metersSb)
                .append(NEW_LINE)
                .toString();
    }

    private static StringBuilder gaugesToText(SortedMap<String, Gauge> gauges) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Gauge> metricEntry : gauges.entrySet()) {
            // Each of / . ; , : - becomes an underscore, e.g. "jvm.memory-used" becomes
            // "jvm_memory_used".
            String metricName = metricEntry.getKey().replaceAll("[/.;,:-]", "_");
            // Each gauge gives two lines, "# TYPE name gauge" and then "name{labels} value". The
            // value goes through StringBuilder.append(Object), so a number is written by its
            // toString and a null reading as the text null.
            metricLines
                    //# TYPE
                    .append("# TYPE").append(BLANK)
                    //metricName
                    .append(metricName).append(BLANK)
                    //gauge
                    .append(GAUGE_TYPE).append(NEW_LINE)
                    //metricName
                    .append(metricName)
                    //{appName="",instanceId="",ip=""}
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    //value
                    .append(metricEntry.getValue().getValue()).append(NEW_LINE);
        }
        return metricLines;
    }

    /**
     * Uses the same two-line layout as gaugesToText, with each counter's current count as the
     * sample value.
     */
    private static StringBuilder countersToText(SortedMap<String, Counter> counters) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Counter> metricEntry : counters.entrySet()) {
            String metricName = metricEntry.getKey().replaceAll("[/.;,:-]", "_");
            metricLines
                    //# TYPE
                    .append("# TYPE").append(BLANK)
                    //metricName
                    .append(metricName).append(BLANK)
                    //gauge
                    .append(GAUGE_TYPE).append(NEW_LINE)
                    //metricName
                    .append(metricName)
                    //{appName="",instanceId="",ip=""}
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    //value
                    .append(metricEntry.getValue().getCount()).append(NEW_LINE);
        }
        return metricLines;
    }

    private static StringBuilder metersToText(SortedMap<String, Meter> meters) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Meter> metricEntry : meters.entrySet()) {
            // Meters get the suffix "_total" and the counter type, e.g. "http.requests" becomes
            // "http_requests_total"; only the cumulative count is written, not the meter's rates.
            String metricName = metricEntry.getKey().replaceAll("[/.;,:-]", "_") + "_total";
            //计数
            metricLines
                    //# TYPE
                    .append("# TYPE").append(BLANK)
                    //metricName
                    .append(metricName).append(BLANK)
                    //counter
                    .append(COUNTER_TYPE).append(NEW_LINE)
                    //metricName
                    .append(metricName)
                    //{appName="",instanceId="",ip=""}
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    //value
                    .append(metricEntry.getValue().getCount()).append(NEW_LINE);
        }
        return metricLines;
    }

    /**
     * Timer quantiles pass through SUMMARY_FACTOR and come out in seconds, while the count stays
     * the raw number of recorded events.
     */
    private static StringBuilder timersToText(SortedMap<String, Timer> timers) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Timer> metricEntry : timers.entrySet()) {
            String metricName = metricEntry.getKey().replaceAll("[/.;,:-]", "_");
            metricLines
                    //# TYPE
                    .append("# TYPE").append(BLANK)
                    //metricName
                    .append(metricName).append(BLANK)
                    //summary
                    .append(SUMMARY_TYPE).append(NEW_LINE)
                    //attach snapshot
                    .append(snapshotToText(metricName, metricEntry.getValue().getSnapshot(), metricEntry.getValue().getCount(), SUMMARY_FACTOR));
        }
        return metricLines;
    }

    /**
     * Histogram quantiles pass through HISTOGRAM_FACTOR, so they keep their recorded units.
     */
    private static StringBuilder histogramToText(SortedMap<String, Histogram> histograms) {
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Histogram> metricEntry : histograms.entrySet()) {
            String metricName = metricEntry.getKey().replaceAll("[/.;,:-]", "_");
            metricLines
                    //# TYPE
                    .append("# TYPE").append(BLANK)
                    //metricName
                    .append(metricName).append(BLANK)
                    //summary
                    .append(SUMMARY_TYPE).append(NEW_LINE)
                    //attach snapshot
                    .append(snapshotToText(metricName, metricEntry.getValue().getSnapshot(), metricEntry.getValue().getCount(), HISTOGRAM_FACTOR));
        }
        return metricLines;
    }

    /**
     * @return snapshot & count of this instance.
     */
    private static StringBuilder snapshotToText(String metricName, Snapshot snapshot, long count, double factor) {
        // Seven lines per metric: quantiles 0.5, 0.75, 0.95, 0.98, 0.99 and 0.999, each multiplied
        // by factor, then name_count with the unscaled count and no labels. For example, a timer
        // gives rpc_call{...,quantile="0.5"} 0.0025 and rpc_call_count 42.
        StringBuilder metricLine = new StringBuilder();
        metricLine
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_50))
                .append(BLANK)
                .append(snapshot.getMedian() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_75))
                .append(BLANK)
                .append(snapshot.get75thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_95))
                .append(BLANK)
                .append(snapshot.get95thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_98))
                .append(BLANK)
                .append(snapshot.get98thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_99))
                .append(BLANK)
                .append(snapshot.get99thPercentile() * factor).append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_999))
                .append(BLANK)
                .append(snapshot.get999thPercentile() * factor).append(NEW_LINE)
                .append(metricName).append("_count").append(BLANK)
                .append(count).append(NEW_LINE);
        return metricLine;
    }
}
