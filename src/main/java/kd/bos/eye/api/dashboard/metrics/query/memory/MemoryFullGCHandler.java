/*
 * Builds a table of full GC activity per instance over the caller's time range. `query` asks
 * Elasticsearch, through `IMetricsEsDaoImpl`, for no hits and one terms aggregation keyed by
 * instanceId. That aggregation carries min and max sub-aggregations of the cumulative PS-MarkSweep
 * count and time counters. For each bucket, the differences between max and min give the number of
 * collections in the range and their total time, from which an average duration is computed. Each
 * row holds four HTML cells in legend order, stored under 1-based string keys in `yData`.
 */
package kd.bos.eye.api.dashboard.metrics.query.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.min.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.min.ParsedMin;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * @Description Full GC 统计
 *              仪表盘api
 */
public class MemoryFullGCHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(MemoryFullGCHandler.class);

    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    /**
     * The word "value" is replaced by the number to show in red.
     */
    private static final String TABLE_TD_TMP = "<span style='color:red;'>value</span>";
    private static final String TABLE_TD_TMP_KEY = "value";

    /**
     * Compared against the count string to spot instances with no full GC in the range.
     */
    private static final String ZERO_KEY = "0";
    private static final String ONE_KEY = "1";

    /**
     * "instanceId" appears twice, as the tooltip and as the visible text, and `replaceAll` fills
     * both.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

    /**
     * 表头
     */
    private static List<String> getTableLend(){
        // The four headers match the four cells added per row, in the same order.
        String lend0 = LangRes.get("MemoryFullGCHandler_0", "App Name");
        String lend1 = LangRes.get("MemoryFullGCHandler_1", "Instance");
        String lend2 = LangRes.get("MemoryFullGCHandler_2", "Times");
        String lend4= LangRes.get("MemoryFullGCHandler_4", "Average Duration");

        return Arrays.asList(
                lend0, lend1, lend2,lend4);
    }

    /**
     * Puts the localized milliseconds word after the "value" placeholder.
     */
    private static String getTableTdTmpTime(){
        String lend5 = LangRes.get("MemoryFullGCHandler_5", "milliseconds");
        return "<span style='color:red;'>value "+ lend5 +"</span>";
    }



    /**
     * Start and end arrive as strings and are parsed by `MetricsCondition.stringToDate`.
     */
    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap();
        try {
            String appName = (String) parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = (String) parameter.getExtensionParameter().get(INSTANCE_KEY);
            MetricsCondition condition = new MetricsCondition();
            // Only non-empty app and instance values become search conditions.
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if(StringUtils.isNotEmpty(instanceId)){
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.jvm.gc.PS-MarkSweep.count");
            List<String> includes = new ArrayList(4);
            includes.add("kd.metrics.jvm.gc.PS-MarkSweep.count");
            includes.add(TIMESTAMP);
            includes.add("ip");
            includes.add(INSTANCE_KEY);
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            // Page size and `size(0)` request no documents, so only the aggregations come back.
            condition.setPageSize(0);
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));
            IMetricsEsDao esDao = new IMetricsEsDaoImpl();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);
            // One bucket per instanceId, with up to 10000 buckets.
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms("fullGC").field("instanceId.keyword");
            termsBuilder.size(10000);
            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();
            // The GC counters are cumulative, so max minus min within the range is the activity
            // inside it.
            MaxAggregationBuilder maxCount = AggregationBuilders.max("maxCount").field("kd.metrics.jvm.gc.PS-MarkSweep.count");
            MinAggregationBuilder minCount = AggregationBuilders.min("minCount").field("kd.metrics.jvm.gc.PS-MarkSweep.count");
            MinAggregationBuilder minTime = AggregationBuilders.min("minTime").field("kd.metrics.jvm.gc.PS-MarkSweep.time");
            MaxAggregationBuilder maxTime = AggregationBuilders.max("maxTime").field("kd.metrics.jvm.gc.PS-MarkSweep.time");
            builderSub.addAggregator(maxCount);
            builderSub.addAggregator(minCount);
            builderSub.addAggregator(minTime);
            builderSub.addAggregator(maxTime);
            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);
            SearchResponse response = esDao.queryMetricsRange(condition, sourceBuilder);
            Terms terms = response.getAggregations().get("fullGC");
            int i=1;
            for (Terms.Bucket bucket : terms.getBuckets()) {
                String instId = bucket.getKeyAsString();
                // The app name is the instanceId up to its last '-'; for example, "app-node-3"
                // gives "app-node". An ID without '-' makes `substring` throw. That exception ends
                // the loop, but rows already added are kept.
                String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                double minCountVal = ((ParsedMin) maps.get("minCount")).value();
                double maxCountVal = ((ParsedMax) maps.get("maxCount")).value();
                double maxTimeVal = ((ParsedMax) maps.get("maxTime")).value();
                double minTimeVal = ((ParsedMin) maps.get("minTime")).value();

                int minCountValInt = MetricsUtils.floatToInt((float)minCountVal);
                int maxCountValInt = MetricsUtils.floatToInt((float)maxCountVal);
                int maxTimeValInt = MetricsUtils.floatToInt((float)maxTimeVal);
                int minTimeValInt = MetricsUtils.floatToInt((float)minTimeVal);
                int timeInterval  = maxTimeValInt - minTimeValInt;
                List<Object> list = new ArrayList<>();
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, appNameVal));
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instId));
                // For example, counts from 10 to 13 give 3 collections, and times from 1200 to
                // 1500 give 300 ms. The average is 300/3 = 100, with integer division dropping any
                // remainder.
                String countStr = String.valueOf(maxCountValInt - minCountValInt);
                String avgTimeStr = ZERO_KEY;
                // Skips the division when the count is zero, which would otherwise throw
                // `ArithmeticException`.
                if(ZERO_KEY.equals(countStr)){
                    avgTimeStr = ZERO_KEY;
                }else{
                    avgTimeStr = String.valueOf(timeInterval/(maxCountValInt-minCountValInt));
                }
                String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, countStr);
                String td4 = getTableTdTmpTime().replaceAll(TABLE_TD_TMP_KEY, avgTimeStr);;
                list.add(td2);
                list.add(td4);
                // Row keys start at "1" and follow bucket order.
                yData.put(String.valueOf(i), list);
                i++;
            }

        } catch (Exception e) {
            // Only the message is logged, and whatever rows were built before the failure are
            // still returned.
            log.error("Count fullGC query error={}", e.getMessage());
        }
        // Data and legend are set even after a failure, so the caller always gets the table
        // headers.
        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }


}
