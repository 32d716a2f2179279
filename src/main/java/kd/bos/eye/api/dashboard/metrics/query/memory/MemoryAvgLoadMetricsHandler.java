/*
 * Reports the average JVM heap use, as a percentage, over the last 30 seconds, with the number of
 * reporting machines shown as the unit. `query` reads the appName and instanceId extension
 * parameters and hands them to `getData`. `getData` searches the cluster's metric indices in
 * Elasticsearch, sums heap used and heap max over every returned sample, and returns the
 * rounded-up ratio plus a distinct-IP count in a map. `query` then copies that map into a
 * `TextChartData`.
 */
package kd.bos.eye.api.dashboard.metrics.query.memory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * JVM Heap Avg Utilization
 */
public class MemoryAvgLoadMetricsHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(MemoryAvgLoadMetricsHandler.class);
    /**
     * Field used for the epoch-millisecond time window filter.
     */
    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";

    /**
     * The same key names are used to read the extension parameters and to build the `.keyword`
     * match filters.
     */
    private static final String APP_NAME_KEY = "appName";
    /**
     * Keys of the map that `getData` returns and `query` reads.
     */
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";


    /**
     * ES 指标数据索引名中的关键字
     */
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * 字段
     */
    private static String[] includeFieldsResult = {"ip", "kd.metrics.jvm.memory.heap.used", "kd.metrics.jvm.memory.heap.max"};


    /**
     * When `getData` finds no samples, its map is empty. The text is then null and the unit
     * becomes "%(null)".
     */
    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        String usedPercent = "";
        String redisInstance = "";
        String instance = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);
        try {
            // Both parameters are cast to String, so a non-String value throws
            // `ClassCastException`, which is caught below.
            Map<String, String> dataMap = getData((String) parameter.getExtensionParameter().get(APP_NAME_KEY), (String) parameter.getExtensionParameter().get(INSTANCE_KEY));
            textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
            textChartData.setUnit("%(" + dataMap.get(UNIT_TEXT) + ")");
        } catch (Exception e) {
            log.error("Count Slow query error={}", e.getMessage());
        }
        return textChartData;
    }

    /**
     * Any search or parsing failure leaves the map empty, because the map is only filled after
     * every hit has been parsed.
     */
    private Map<String, String> getData(String appName, String instanceId) {
        Map<String, String> map = new HashMap<>();
        EsClient esClient = new EsClient();
        // The index prefix is the cluster name in lower case, followed by "-metrics-".
        // `MetricsUtils` expands it into index names covering the start-to-end window.
        String indexPre = Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD);
        Calendar now = Calendar.getInstance();
        Date end = now.getTime();
        // 半分钟
        now.add(Calendar.SECOND, -30);
        Date start = now.getTime();
        String[] index = MetricsUtils.getIndices(indexPre, start, end);
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // At most 10000 hits are read, and samples beyond that are left out of the average.
        sourceBuilder.size(10000);
        sourceBuilder.trackTotalHits(true);
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotEmpty(instanceId)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery(INSTANCE_KEY + ".keyword", instanceId));
        }
        if (StringUtils.isNotEmpty(appName)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery(APP_NAME_KEY + ".keyword", appName));
        }
        // The window uses epoch milliseconds from the local calendar, and both ends are inclusive.
        boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));
        String[] excludeFieldsResult = {};
        sourceBuilder.fetchSource(includeFieldsResult, excludeFieldsResult);
        // `fromOptions(true, true, false, false)` ignores unavailable indices and allows patterns
        // that match nothing, so a missing day index does not fail the search.
        searchRequest.source(sourceBuilder).indices(index).indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        // The query has no aggregations, so the post filter only narrows the hits returned.
        sourceBuilder.postFilter(boolQuery);
        try {
            int oneG = 1024 * 1024 * 1024;
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            // Responses with any status other than 200 leave the map empty.
            if (searchResponse.status().getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                if (searchHits.length > 0) {
                    double totalUsed = 0.0;
                    double totalMax = 0.0;
                    double avg=0.0;
                    Set<String> ipSet = new HashSet<>(20);
                    for (SearchHit hit : searchHits) {
                        Map<String, Object> data = hit.getSourceAsMap();
                        // A sample missing either heap field throws here. The exception is caught
                        // below, and no result is produced.
                        double used = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.used").toString());
                        totalUsed += used;
                        double max = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.max").toString());
                        totalMax += max;
                        String instanceIp = (String) data.get("ip");
                        ipSet.add(instanceIp);
                    }
                    // The result is the ratio of the summed values, not a mean of per-sample
                    // ratios, rounded up. For example, used values of 3 and 2 against max values
                    // of 8 and 8 give 5/16*100 = 31.25, which rounds up to 32. A total max of zero
                    // gives NaN or Infinity, which `BigDecimal.valueOf` rejects, so the map stays
                    // empty.
                    BigDecimal usagebg = BigDecimal.valueOf(totalUsed / totalMax * 100).setScale(0, RoundingMode.UP);
                    map.put("percent", String.valueOf(usagebg.intValue()));
                    // Counts distinct IPs among the samples, not samples or instance IDs.
                    map.put("unit", ipSet.size() + " " + LangRes.get("MemoryAvgLoad_0", " Instance"));
                }
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            // Closes the client whether the search succeeded or not.
            esClient.close();
        }
        return map;
    }
}
