/*
 * Reads dashboard metrics from Elasticsearch for one ArmorCondition, which holds a time range plus
 * optional app, instance and IP filters. Each public method builds a SearchSourceBuilder that
 * holds only aggregations and passes it to queryEsResponse. That method adds the filter query,
 * sets the hit size to zero, runs the search on a fresh EsClient and returns null on failure.
 * Callers then read either per-timestamp buckets, turned into time-ordered AverageRt or Throughput
 * lists, or one top-level sum or average. That value is returned as a Double that stays 0 when the
 * search fails or returns no aggregations.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.EsFieldEnum;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Holds no instance state beyond the shared logger; every query opens and closes its own EsClient.
 */
public class IQueryEsDaoImpl implements IQueryEsDao {

    private final static Log logger = LogFactory.getLog(IQueryEsDaoImpl.class);

    /**
     * Returns one point per distinct timestamp holding the mean AVERAGE_RT of the documents that
     * share it, computed as the bucket sum divided by the bucket document count; the list is empty
     * when the search fails.
     */
    @Override
    public List<AverageRt> queryAvgRt(ArmorCondition condition) {
        List<AverageRt> data = new ArrayList<>(16);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        //按timeStamp转时间分组  group by
        TermsAggregationBuilder timestampTermsBuilder = AggregationBuilders.terms("agg_timestamp").field("timestamp")
                .size(20000);
        //求和
        AggregationBuilder sum = AggregationBuilders.sum(EsFieldEnum.AVERAGE_RT.getAggName()).field(EsFieldEnum.AVERAGE_RT.getField());
        // At most 20000 timestamps come back as buckets, and the nested sum gives each bucket its
        // own total.
        timestampTermsBuilder.subAggregation(sum);
        sourceBuilder.aggregation(timestampTermsBuilder);
        // Sorting applies to hits, and with size zero no hits are returned, so bucket order comes
        // from the terms aggregation, which orders by document count by default.
        sourceBuilder.sort("timestamp", SortOrder.ASC);
        SearchResponse response = queryEsResponse(sourceBuilder, condition);
        // A null response means the search threw and was logged in queryEsResponse; a non-200
        // status is handled the same way, leaving the list empty.
        if (null != response && response.status().getStatus() == 200) {
            Aggregations aggregations = response.getAggregations();
            if (aggregations != null) {
                Terms timestampTerms = aggregations.get("agg_timestamp");
                for (Terms.Bucket bucket : timestampTerms.getBuckets()) {
                    long docCount = bucket.getDocCount();
                    // Guards the division below; e.g. a bucket of 3 documents whose values sum to
                    // 150 yields 50.
                    docCount = docCount > 0 ? docCount : 1;
                    ParsedSum sumAverageRt = bucket.getAggregations().get(EsFieldEnum.AVERAGE_RT.getAggName());
                    Double averageRt = sumAverageRt.getValue() / docCount;
                    // Bucket keys are the timestamp values as strings, parsed back to longs in the
                    // same millisecond units the range filter compares with Date.getTime().
                    Long timestamp = Long.valueOf(bucket.getKeyAsString());
                    AverageRt rt = new AverageRt(averageRt, timestamp);
                    data.add(rt);
                }
            }
        }

        // Restores chronological order, since the buckets arrive in aggregation order rather than
        // time order.
        if (!data.isEmpty()) {
            //按时间戳排序
            data = data.stream().sorted(Comparator.comparing(AverageRt::getTimestamp)).collect(Collectors.toList());
        }
        return data;
    }

    /**
     * Uses the same bucketing as queryAvgRt, but each point is the plain sum of TOTAL_QPS across
     * the documents sharing a timestamp, with no division by the document count.
     */
    @Override
    public List<Throughput> queryThroughput(ArmorCondition condition) {

        List<Throughput> data = new ArrayList<>(16);
        Throughput throughput;
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        //按timeStamp转时间分组  group by
        TermsAggregationBuilder timestampTermsBuilder = AggregationBuilders.terms("agg_timestamp").field("timestamp")
                .size(20000);
        //求和
        AggregationBuilder sum = AggregationBuilders.sum(EsFieldEnum.TOTAL_QPS.getAggName()).field(EsFieldEnum.TOTAL_QPS.getField());
        timestampTermsBuilder.subAggregation(sum);
        sourceBuilder.aggregation(timestampTermsBuilder);
        sourceBuilder.sort("timestamp", SortOrder.ASC);
        SearchResponse response = queryEsResponse(sourceBuilder, condition);
        if (null != response && response.status().getStatus() == 200) {
            Aggregations aggregations = response.getAggregations();
            if (aggregations != null) {
                Terms timestampTerms = aggregations.get("agg_timestamp");
                for (Terms.Bucket bucket : timestampTerms.getBuckets()) {
                    ParsedSum sumTotalQps = bucket.getAggregations().get(EsFieldEnum.TOTAL_QPS.getAggName());
                    Double totalQps = new Double(sumTotalQps.getValue());
                    Long timestamp = Long.valueOf(bucket.getKeyAsString());
                    throughput = new Throughput(totalQps, timestamp);
                    data.add(throughput);
                }
            }
        }

        if (!data.isEmpty()) {
            //按时间戳排序
            data = data.stream().sorted(Comparator.comparing(Throughput::getTimestamp)).collect(Collectors.toList());
        }
        return data;
    }

    /**
     * Sums TOTAL_QPS over the whole filtered range with a single top-level aggregation and no
     * buckets.
     */
    @Override
    public Double queryTotalRequest(ArmorCondition condition) {
        Double total = new Double(0);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        //求和
        AggregationBuilder sum = AggregationBuilders.sum(EsFieldEnum.TOTAL_QPS.getAggName()).field(EsFieldEnum.TOTAL_QPS.getField());
        sourceBuilder.aggregation(sum);
        SearchResponse response = queryEsResponse(sourceBuilder, condition);
        if (null != response && response.status().getStatus() == 200) {
            Aggregations aggregations = response.getAggregations();
            if (aggregations != null) {
                ParsedSum sumTotalQps = aggregations.get(EsFieldEnum.TOTAL_QPS.getAggName());
                total = new Double(sumTotalQps.getValue());
            }
        }
        return total;
    }

    /**
     * Works like queryTotalRequest, but over the TOTAL_RT field.
     */
    @Override
    public Double queryTotalRt(ArmorCondition condition) {
        Double total = new Double(0);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        //求和
        AggregationBuilder sum = AggregationBuilders.sum(EsFieldEnum.TOTAL_RT.getAggName()).field(EsFieldEnum.TOTAL_RT.getField());
        sourceBuilder.aggregation(sum);
        SearchResponse response = queryEsResponse(sourceBuilder, condition);
        if (null != response && response.status().getStatus() == 200) {
            Aggregations aggregations = response.getAggregations();
            if (aggregations != null) {
                ParsedSum sumTotalRt = aggregations.get(EsFieldEnum.TOTAL_RT.getAggName());
                total = new Double(sumTotalRt.getValue());
            }
        }
        return total;
    }

    /**
     * Uses an avg aggregation over AVERAGE_RT instead of summing, so every matching document
     * carries equal weight.
     */
    @Override
    public Double queryAvgRtVal(ArmorCondition condition) {
        Double avgRtVal = new Double(0);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        //平均
        AggregationBuilder avg = AggregationBuilders.avg(EsFieldEnum.AVERAGE_RT.getAggName()).field(EsFieldEnum.AVERAGE_RT.getField());
        sourceBuilder.aggregation(avg);
        SearchResponse response = queryEsResponse(sourceBuilder, condition);
        if (null != response && response.status().getStatus() == 200) {
            Aggregations aggregations = response.getAggregations();
            if (aggregations != null) {
                ParsedAvg ave = aggregations.get(EsFieldEnum.AVERAGE_RT.getAggName());
                // A missing aggregation or a positive-infinity value leaves the result at 0.
                if (ave != null && ave.getValue() != Double.POSITIVE_INFINITY) {
                    avgRtVal = new Double(ave.getValue());
                }
            }
        }
        return avgRtVal;
    }

    /**
     * Turns the range's TOTAL_QPS sum into a per-second rate over the requested window, not over
     * the span the data actually covers.
     */
    @Override
    public Double queryThroughputVal(ArmorCondition condition) {
        Double avgThroughputVal = new Double(0);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        //求和
        AggregationBuilder sum = AggregationBuilders.sum(EsFieldEnum.TOTAL_QPS.getAggName()).field(EsFieldEnum.TOTAL_QPS.getField());
        sourceBuilder.aggregation(sum);
        SearchResponse response = queryEsResponse(sourceBuilder, condition);
        if (null != response && response.status().getStatus() == 200) {
            Aggregations aggregations = response.getAggregations();
            if (aggregations != null) {
                ParsedSum sumTotalQps = aggregations.get(EsFieldEnum.TOTAL_QPS.getAggName());
                if (sumTotalQps != null && sumTotalQps.getValue() != Double.POSITIVE_INFINITY) {
                    // getEnd is non-null here because queryEsResponse writes the current time into
                    // the condition when it is missing. The millisecond span is truncated to whole
                    // seconds, e.g. a sum of 6000 over a 60500 ms range gives 6000 / 60 = 100.
                    long seconds = (condition.getEnd().getTime() - condition.getStart().getTime()) / 1000;
                    avgThroughputVal = sumTotalQps.getValue() / seconds;
                }
            }
        }
        return avgThroughputVal;
    }


    /**
     * @return org.elasticsearch.action.search.SearchResponse
     * @description query es is common method,include different aggregation
     * @params [sourceBuilder, condition]
     */
    private SearchResponse queryEsResponse(SearchSourceBuilder sourceBuilder, ArmorCondition condition) {
        // Throws when the start is missing, and writes a default end of now back into the caller's
        // condition; later reads of getEnd depend on that.
        SearchResponse searchResponse = null;
        if (condition.getStart() == null) {
            throw new RuntimeException("Dashboard Metrics:query metrics start time is null.");
        }
        if (condition.getEnd() == null) {
            condition.setEnd(new Date());
        }
        // A new client is created for each call and closed in the finally block whether or not the
        // search succeeds.
        EsClient esClient = new EsClient();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(condition.getIndices());

        // Every clause is a must, so a document has to fall inside the inclusive millisecond range
        // and match each non-empty filter. App name and instance id match their keyword subfields
        // exactly, and ip matches the field itself.
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        //时间范围
        boolQuery.must(QueryBuilders.rangeQuery("timestamp").gte(condition.getStart().getTime()).lte(condition.getEnd().getTime()));
        //分组条件
        if (StringUtils.isNotEmpty(condition.getAppName())) {
            boolQuery.must(QueryBuilders.termsQuery("appName.keyword", new String[]{condition.getAppName()}));
        }
        if (StringUtils.isNotEmpty(condition.getInstanceId())) {
            boolQuery.must(QueryBuilders.termsQuery("instanceId.keyword", new String[]{condition.getInstanceId()}));
        }
        if (StringUtils.isNotEmpty(condition.getIp())) {
            boolQuery.must(QueryBuilders.termsQuery("ip", new String[]{condition.getIp()}));
        }
        sourceBuilder.query(boolQuery);

        sourceBuilder.size(0); //search only aggregation result,size=0
        searchRequest.source(sourceBuilder);
        // ignoreUnavailable and allowNoIndices are true, so missing indices do not fail the
        // search; wildcard expansion to open or closed indices is off.
        searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        try {
            // Failures are logged by message only and yield a null response, which each caller
            // treats as no data.
            searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT); // execute query
        } catch (Exception e) {
            logger.error("Dashboard query es error, msg={}", e.getMessage());
        } finally {
            esClient.close();
        }
        return searchResponse;
    }
}
