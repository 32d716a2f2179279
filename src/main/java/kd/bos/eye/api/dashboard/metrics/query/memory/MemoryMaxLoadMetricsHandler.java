/*
 * Finds the largest heap-usage sample an instance or app reported in the last 30 seconds and turns
 * it into a text-chart value. query reads the app name and instance id from the extension
 * parameters and hands them to getData. getData opens its own EsClient, runs the search and closes
 * the client before returning. It returns a map that is empty on failure or when there are no
 * hits. query copies the map's percent and unit entries into the chart, so an empty map yields a
 * null text and the unit "%(null)".
 */
package kd.bos.eye.api.dashboard.metrics.query.memory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class MemoryMaxLoadMetricsHandler implements IMetricsData {
    private static final Log log = LogFactory.getLog(MemoryMaxLoadMetricsHandler.class);
    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APP_NAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * Only these source fields come back with the hit; instanceId and timestamp are filtered on
     * but not returned.
     */
    private static String[] includeFieldsResult = {
        APP_NAME_KEY,
        "ip",
        "kd.metrics.jvm.memory.heap.used",
        "kd.metrics.jvm.memory.heap.max"};

    @Override
    public TextChartData query(BaseQueryParameter parameter){
        TextChartData textChartData = new TextChartData();
        String usedPercent = "";
        String redisInstance = "";
        String instance =(String) parameter.getExtensionParameter().get(INSTANCE_KEY);
        try {
            // Both filters are optional; a null or empty value drops that condition, so the search
            // may span every instance.
            Map<String,String> dataMap = getData((String) parameter.getExtensionParameter().get(APP_NAME_KEY),(String) parameter.getExtensionParameter().get(INSTANCE_KEY));
            textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
            textChartData.setUnit("%("+dataMap.get(UNIT_TEXT)+")");
        }catch (Exception e){
            // Any failure is only logged, and the chart is returned with whatever text and unit
            // were already set.
            log.error("Count Slow query error={}",e.getMessage());
        }
        return textChartData;
    }

    /**
     * Returns a map with "percent" (whole-number heap usage) and "unit" ("usedG/maxG|" followed by
     * the optional "app-" and the ip), or an empty map when nothing is found or the search fails.
     */
    private Map<String, String> getData(String appName,String instanceId) {
        Map<String,String> map =  new HashMap<>();
        EsClient esClient = new EsClient();
        // The lower-cased cluster name plus "-metrics-" is the prefix from which
        // MetricsUtils.getIndices picks index names for the window.
        String indexPre = Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD);
        Calendar now=Calendar.getInstance();
        Date end = now.getTime();
        // The window is the 30 seconds before the call, measured on the local clock.
        now.add(Calendar.SECOND, -30);
        Date start = now.getTime();
        String[] index = MetricsUtils.getIndices(  indexPre, start, end);
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // One hit, sorted by heap used descending, means only the sample with the highest heap
        // usage in the window is read.
        sourceBuilder.size(1);
        sourceBuilder.trackTotalHits(true);
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotEmpty(instanceId)){
            boolQuery.must(QueryBuilders.matchPhraseQuery(INSTANCE_KEY+".keyword", instanceId));
        }
        if (StringUtils.isNotEmpty(appName)){
            boolQuery.must(QueryBuilders.matchPhraseQuery(APP_NAME_KEY+".keyword", appName));
        }
        // Both bounds are epoch milliseconds and inclusive.
        boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));
        String[] excludeFieldsResult = {};
        sourceBuilder.fetchSource(includeFieldsResult, excludeFieldsResult);
        sourceBuilder.sort("kd.metrics.jvm.memory.heap.used", SortOrder.DESC);
        // With ignoreUnavailable and allowNoIndices set, index names that do not exist for the
        // window do not make the search fail.
        searchRequest.source(sourceBuilder).indices(index)
            .indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        // The filters run as a post filter, which still limits the returned hits; no aggregations
        // are built here.
        sourceBuilder.postFilter(boolQuery);
        try {
            // 2^30 = 1073741824 fits in an int, and dividing a double by it converts bytes to
            // gigabytes.
            int G = 1024 * 1024 * 1024 ;
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            // Any status other than 200 leaves the map empty.
            if (searchResponse.status().getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                if (searchHits.length>0){
                    Map<String, Object> data = searchHits[0].getSourceAsMap();
                    double usage = 0;
                    double used = 0;
                    double usedg = 0;
                    double max = 0;
                    double maxg = 0;
                     used = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.used").toString());
                     usedg = used / G;
                     max = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.max").toString());
                     maxg = max / G;
                    // Example: used 1610612736 and max 4294967296 give usage 0.375.
                    usage = used / max;
                    String ipAddr = (String) data.get("ip");
                     // RoundingMode.UP rounds away from zero, so 37.5 becomes 38 and even 37.01
                     // becomes 38.
                     BigDecimal usagebg = BigDecimal.valueOf(usage*100).setScale(0,RoundingMode.UP);
                    map.put(PERCENT_INTEGER_KEY, String.valueOf(usagebg.intValue()));
                    // Max is rounded up to one decimal and used to two. The example gives
                    // "1.5G/4.0G|" before the app and ip.
                    BigDecimal maxgB = BigDecimal.valueOf(maxg).setScale(1,RoundingMode.UP);
                    BigDecimal usedGb = BigDecimal.valueOf(usedg).setScale(2,RoundingMode.UP);
                    StringBuilder unitSB = new StringBuilder();
                    unitSB.append(usedGb.doubleValue()).append("G/").append(maxgB.doubleValue()).append("G").append("|");
                    // The "app-" prefix appears only when an app filter was given; otherwise only
                    // the ip follows the bar.
                    if(StringUtils.isNotEmpty(appName)){
                        unitSB.append(appName).append("-");
                    }
                    unitSB.append(ipAddr);
                    map.put(UNIT_TEXT, unitSB.toString());
                }
            }
        } catch (Exception e) {
            // The error is swallowed here, so the caller gets the map as filled so far.
            log.error(e);
        } finally {
            // The client is closed on every path, including after an exception.
            esClient.close();
        }
        return map;
    }

}
