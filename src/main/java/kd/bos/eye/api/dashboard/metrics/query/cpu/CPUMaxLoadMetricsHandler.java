/*
 * Reports the single highest CPU load average recorded in the last 30 seconds and which instance
 * recorded it. query passes the appName and instanceId parameters to getData. getData searches the
 * cluster's metrics indices, sorts by the load value in descending order and keeps only the top
 * hit. The result is the rounded value plus a label of "appName-ip" or just the IP, which query
 * formats into a text chart. When there is no hit or the search fails, the map is empty.
 */
package kd.bos.eye.api.dashboard.metrics.query.cpu;

import java.text.NumberFormat;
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

/****
 * CPU最高负载
 * 取最近30秒内 kd.metrics.jvm.system.cpuLoadAvg.mean 最大的一条记录
 *
 */

public class CPUMaxLoadMetricsHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(CPUMaxLoadMetricsHandler.class);

    private static final String TIMESTAMP = "timestamp";

    private static final String INSTANCE_KEY = "instanceId";

    private static final String APP_NAME_KEY = "appName";

    private static final String PERCENT_INTEGER_KEY = "percent";

    private static final String UNIT_TEXT = "unit";

    /**
     * 索引名关键字
     */
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * appName is fetched, but the label below uses the appName request parameter rather than this
     * field.
     */
    private static String[] includeFieldsResult = new String[]{
            "appName","ip", "kd.metrics.jvm.system.cpuLoadAvg.mean"};

    private static final NumberFormat nt = NumberFormat.getPercentInstance();

    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        String usedPercent = "";
        String redisInstance = "";
        String instance = (String)parameter.getExtensionParameter().get(INSTANCE_KEY);
        try {
            Map<String, String> dataMap = getData(
                    (String)parameter.getExtensionParameter().get(APP_NAME_KEY),
                    (String)parameter.getExtensionParameter().get(INSTANCE_KEY));
            // An empty map from getData leaves the text null, and the unit becomes "%(null)".
            textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
            textChartData.setUnit("%(" + dataMap.get(UNIT_TEXT) + ")");
        } catch (Exception e) {
            log.error("Count Slow query error={}", e.getMessage());
        }
        return textChartData;
    }

    private Map<String, String> getData(String appName, String instanceId) {
        Map<String, String> map = new HashMap<>();
        EsClient esClient = new EsClient();
        // The index prefix is the lower-cased cluster name plus "-metrics-", expanded by
        // MetricsUtils.getIndices into the names covering the window.
        String indexPre = Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD);
        Calendar now = Calendar.getInstance();
        Date end = now.getTime();
        // The window starts 30 seconds before the call and ends at the moment of the call.
        now.add(Calendar.SECOND, -30);
        Date start = now.getTime();
        String[] index = MetricsUtils.getIndices(indexPre, start, end);

        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // Combined with the descending sort below, one hit is enough to get the maximum.
        sourceBuilder.size(1);
        sourceBuilder.trackTotalHits(true);
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // 按实例和应用过滤，未传则查询全部
        if (StringUtils.isNotEmpty(instanceId)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("instanceId.keyword", instanceId));
        }
        if (StringUtils.isNotEmpty(appName)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("appName.keyword", appName));
        }
        // Inclusive bounds in epoch milliseconds.
        boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));

        String[] excludeFieldsResult = new String[0];
        sourceBuilder.fetchSource(includeFieldsResult,excludeFieldsResult);
        // Sorting on the load field in descending order puts the highest sample first in the hits.
        sourceBuilder.sort("kd.metrics.jvm.system.cpuLoadAvg.mean", SortOrder.DESC);
        searchRequest.source(sourceBuilder).indices(index)
                .indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        // Added after the builder was attached to the request; it still applies because the
        // request holds the same builder.
        sourceBuilder.postFilter(boolQuery);
        try {
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            if (searchResponse.status().getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                if(searchHits.length > 0) {
                    Map<String, Object> data = searchHits[0].getSourceAsMap();
                    Object val = data.get("kd.metrics.jvm.system.cpuLoadAvg.mean");
                    double usage = 0.0;
                    // A top hit without the field reports 0.
                    if ( val != null) {
                        usage = (double) val;
                    }
                    String ipAddr = (String)data.get("ip");
                    // The value is rounded to a whole number, so 87.6 becomes "88".
                    map.put(PERCENT_INTEGER_KEY, String.valueOf(Math.round(usage)));
                    if (StringUtils.isNotEmpty(appName)) {
                        map.put(UNIT_TEXT, appName + "-" + ipAddr);
                    } else {
                        map.put(UNIT_TEXT, ipAddr);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            // The client is closed on every path, including a non-200 status and an exception.
            esClient.close();
        }
        return map;
    }

}
