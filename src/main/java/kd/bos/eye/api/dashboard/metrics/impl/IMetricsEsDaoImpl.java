/*
 * Reads raw metric documents from the daily Elasticsearch indices. The one-argument query sets
 * page size, ascending timestamp sort and returned fields. It then passes the source builder to
 * the two-argument query, which adds time-range, application, instance and field-exists filters
 * and runs the search on a new client. A search failure is logged and returns null, which the
 * first method turns into an empty list. Hits whose value or timestamp is not a number are
 * skipped; the rest become MetricsResultData points in time order.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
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

public class IMetricsEsDaoImpl implements IMetricsEsDao {

    private static final Log logger = LogFactory.getLog(IMetricsEsDaoImpl.class);

    private static final String TIMESTAMP = "timestamp";
    private static final String APP_NAME = "appName";
    private static final String INSTANCE_ID = "instanceId";

    @Override
    public List<MetricsResultData> queryMetricsRange(MetricsCondition condition) {
        List<MetricsResultData> data = new ArrayList<>(16);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // Only one page is fetched, and with the ascending sort that means the earliest pageSize
        // documents in the range.
        sourceBuilder.size(condition.getPageSize());
        sourceBuilder.sort(TIMESTAMP, SortOrder.ASC);
        List<String> includes = new ArrayList<>(8);
        includes.add(TIMESTAMP);
        includes.add(APP_NAME);
        includes.add(INSTANCE_ID);
        includes.add("ip");
        // The metric field itself is included so its value is in each hit's source; extra fields
        // from the condition follow.
        includes.add(condition.getMetrics());
        for (String field : condition.getIncludeFieldsResult()) {
            includes.add(field);
        }
        sourceBuilder.fetchSource(includes.toArray(new String[0]), condition.getExcludeFieldsResult());
        SearchResponse response = queryMetricsRange(condition, sourceBuilder);
        // A null response means the search failed; zero shards means no daily index existed for
        // the range.
        if (response == null || response.getTotalShards() == 0) {
            return data;
        }
        for (SearchHit hit : response.getHits().getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            Object val = source.get(condition.getMetrics());
            Object timestamp = source.get(TIMESTAMP);
            // Values are read as generic Numbers because the parsed JSON source may hold Integer,
            // Long or Double for the same field.
            if (!(val instanceof Number) || !(timestamp instanceof Number)) {
                continue;
            }
            data.add(new MetricsResultData(new Date(((Number) timestamp).longValue()), ((Number) val).doubleValue(),
                    (String) source.get(INSTANCE_ID), (String) source.get(APP_NAME)));
        }
        return data;
    }

    @Override
    public SearchResponse queryMetricsRange(MetricsCondition condition, SearchSourceBuilder sourceBuilder) {
        // A start is required. A missing end is set to now on the condition itself before
        // getIndices runs below, so the index list also ends today and the caller's condition
        // keeps that end.
        if (condition.getStart() == null) {
            throw new RuntimeException("Dashboard Metrics:query metrics start time is null.");
        }
        if (condition.getEnd() == null) {
            condition.setEnd(new Date());
        }
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // Both bounds are inclusive and compared in epoch milliseconds.
        boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(condition.getStart().getTime()).lte(condition.getEnd().getTime()));
        if (StringUtils.isNotEmpty(condition.getAppName())) {
            // Exact matches use the keyword subfields, which hold the unanalysed value.
            boolQuery.filter(QueryBuilders.termQuery("appName.keyword", condition.getAppName()));
        }
        if (StringUtils.isNotEmpty(condition.getInstanceId())) {
            boolQuery.filter(QueryBuilders.termQuery("instanceId.keyword", condition.getInstanceId()));
        }
        if (StringUtils.isNotEmpty(condition.getMetrics())) {
            // Documents lacking the metric field are excluded, so each hit can carry a value.
            boolQuery.filter(QueryBuilders.existsQuery(condition.getMetrics()));
        }
        sourceBuilder.query(boolQuery);
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(condition.getIndices());
        searchRequest.source(sourceBuilder);
        // Ignoring unavailable indices and allowing none lets a range with missing days search
        // only the days that exist; wildcard expansion to open or closed indices is off.
        searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        EsClient esClient = new EsClient();
        try {
            return esClient.search(searchRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
            logger.error("Dashboard query metrics error, msg={}", e.getMessage());
            return null;
        } finally {
            // Each search gets its own client, closed here on success and on failure.
            esClient.close();
        }
    }
}
