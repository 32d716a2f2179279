/*
 * Builds a three-column table of out-of-memory counts per instance over the requested time range.
 * query puts the optional app and instance filters, the metric name and the start and end times
 * into a MetricsCondition. It then adds a terms aggregation on instanceId.keyword with a sum of
 * kd.metrics.jvm.oom and runs both through IMetricsEsDaoImpl.queryMetricsRange. Each bucket
 * becomes one row of HTML spans, and getTableLend supplies headers in the same column order. If
 * anything throws, the rows built so far are kept and the legend is still set.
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
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class MemoryOOMHandler implements IMetricsData {
    private static final Log log = LogFactory.getLog(MemoryFullGCHandler.class);
    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";
    /**
     * The literal word "value" is the placeholder that replaceAll swaps for the count.
     */
    private static final String TABLE_TD_TMP = "<span style='color:red;'>value</span>";
    private static final String TABLE_TD_TMP_KEY= "value";
    /**
     * Both occurrences of "instanceId" are replaced, so the hover title and the visible text show
     * the same string.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

    /**
     * Localized headers with English fallbacks, in the same order as the cells added per row.
     */
    private static List<String> getTableLend(){
        String lend0 = LangRes.get("MemoryOOMHandler_0", "App Name");
        String lend1 = LangRes.get("MemoryOOMHandler_1", "Instance");
        String lend2 = LangRes.get("MemoryOOMHandler_2", "OOM Times");
        return Arrays.asList(lend0, lend1, lend2);
    }

    @Override
    public BaseChartData query(BaseQueryParameter parameter){
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();
        try {
            String appName =(String) parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId =(String) parameter.getExtensionParameter().get(INSTANCE_KEY);
            MetricsCondition condition = new MetricsCondition();
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.jvm.oom");
            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.jvm.oom");
            includes.add(TIMESTAMP);
            includes.add("ip");
            includes.add(INSTANCE_KEY);
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            // Page size 0 and search size 0 mean no documents are returned; only the aggregation
            // result is read.
            condition.setPageSize(0);
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));

            IMetricsEsDao esDao = new IMetricsEsDaoImpl();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);
            TermsAggregationBuilder termsBuilder  = AggregationBuilders.terms( "oom" );
            termsBuilder.field("instanceId.keyword");
            // At most 10000 instance buckets come back; further instances are left out of the
            // table.
            termsBuilder.size(10000);
            // The sum adds the oom field over every sample of that instance in the range.
            SumAggregationBuilder sumAggregationBuilder  = AggregationBuilders.sum( "count" ).field("kd.metrics.jvm.oom");
            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();
            builderSub.addAggregator(sumAggregationBuilder);
            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);
            SearchResponse response = esDao.queryMetricsRange(condition ,sourceBuilder);
            // The name "oom" must match the terms aggregation name given above.
            Terms terms = response.getAggregations().get( "oom" );
            int i = 1;
            for(Terms.Bucket bucket : terms.getBuckets()){
                String instId = bucket.getKeyAsString();
                // The app name is the instance id up to its last hyphen, e.g. "myapp-3" gives
                // "myapp". An id without a hyphen makes substring(0, -1) throw, which ends the
                // loop through the outer catch.
                String appNameVal = instId.substring(0,instId.lastIndexOf("-"));
                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                Aggregation val = maps.get("count");
                // The sum arrives as a double and is narrowed to float before
                // MetricsUtils.floatToInt turns it into the displayed whole number.
                double oomCount = ((ParsedSum)maps.get("count")).value();
                List<Object> list = new ArrayList<>();
                // 应用组名
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, appNameVal));
                // 实例id
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instId));
                String countStr = String.valueOf(MetricsUtils.floatToInt((float) oomCount));
                String td2  =  TABLE_TD_TMP.replaceAll( TABLE_TD_TMP_KEY, countStr);
                list.add(td2);
                // Rows are keyed "1", "2", … in bucket order; yData is a HashMap, so its own
                // iteration order does not follow these keys.
                yData.put(String.valueOf(i), list);
                i++;
            }
        }catch (Exception e){
            // The failure is only logged; the table returns with the rows gathered before it.
            log.error("Count fullGC query error={}",e.getMessage());
        }
        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }
}
