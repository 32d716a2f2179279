// Stand-in for the platform's Elasticsearch Storage: reads the governance reports from the indices
// <cluster>-invoke-* (calls: timestamp ms, source, sourceInstance, target, targetInstance, type "cloud" or a component type,
// apiName, apiType "http"/"rpc", appId, durationMicros, error, traceId), <cluster>-jmx-* (timestamp, ip, appName, metric, data{}),
// <cluster>-event-* (timestamp, type, appName, ip, ...) and <cluster>-tenantmetrics-* (timestamp, ip, appName, accountId,
// resourceName, active, waiting, rejected), over the ES REST high-level client (ElasticsearchConfig); save stores a report.
package kd.bos.government.storage.impl.elasticsearch;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.instance.Instance;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ElasticsearchStorage implements Storage {

    private static final int MAX_DOCS = 10000;
    private static final String TIMESTAMP = "timestamp";
    private static final String DURATION = "durationMicros";

    private volatile RestHighLevelClient client;
    private volatile String address;

    private RestHighLevelClient client() {
        ElasticsearchConfig config = new ElasticsearchConfig();
        String current = config.getSchema() + "://" + config.getIp() + ":" + config.getPort();
        if (client == null || !current.equals(address)) {
            synchronized (this) {
                if (client == null || !current.equals(address)) {
                    address = current;
                    RestClientBuilder builder = RestClient.builder(new HttpHost(config.getIp(), config.getPort(), config.getSchema()));
                    if (config.getUserName() != null) {
                        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getUserName(), config.getPassword()));
                        builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentials));
                    }
                    client = new RestHighLevelClient(builder);
                }
            }
        }
        return client;
    }

    private static String index(String kind) {
        return Instance.getClusterName().toLowerCase(Locale.ENGLISH) + "-" + kind + "-*";
    }

    /** stores a report (the governance reporters' part) in today's index <cluster>-<kind>-yyyy-MM-dd */
    public void save(String kind, Map<String, Object> doc) throws IOException {
        String today = index(kind).replace("*", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        client().index(new IndexRequest(today, "_doc").source(doc), RequestOptions.DEFAULT);
    }

    private static BoolQueryBuilder range(Date start, Date end) {
        return QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));
    }

    private static void term(BoolQueryBuilder query, String field, Object value) {
        if (value != null && !"".equals(value)) {
            query.filter(QueryBuilders.termQuery(field + ".keyword", value));
        }
    }

    private SearchResponse search(String kind, SearchSourceBuilder source) {
        SearchRequest request = new SearchRequest(index(kind)).source(source)
                .indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            return client().search(request, RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException("elasticsearch query of " + index(kind) + " failed: " + e.getMessage(), e);
        }
    }

    private List<Map<String, Object>> docs(String kind, BoolQueryBuilder query) {
        SearchResponse response = search(kind, new SearchSourceBuilder().query(query).size(MAX_DOCS).sort(TIMESTAMP, SortOrder.ASC));
        List<Map<String, Object>> list = new ArrayList<>();
        for (SearchHit hit : response.getHits().getHits()) {
            list.add(hit.getSourceAsMap());
        }
        return list;
    }

    private static String format(Object timestamp, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(((Number) timestamp).longValue()));
    }

    private static Date parseDate(Object value, Date def) {
        if (value == null || "".equals(value)) {
            return def;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString());
        } catch (Exception e) {
            return new Date(Long.parseLong(value.toString()));
        }
    }

    /** calls grouped by the given keyword fields: count, avg and max time (ms), errors */
    private List<Map<String, Object>> groupCalls(BoolQueryBuilder query, String... fields) {
        SearchSourceBuilder source = new SearchSourceBuilder().query(query).size(0);
        source.aggregation(AggregationBuilders.terms("g").field(fields[0] + ".keyword").size(MAX_DOCS)
                .subAggregation(fields.length > 1 ? AggregationBuilders.terms("g2").field(fields[1] + ".keyword").size(MAX_DOCS)
                        .subAggregation(AggregationBuilders.avg("avg").field(DURATION))
                        .subAggregation(AggregationBuilders.max("max").field(DURATION))
                        .subAggregation(AggregationBuilders.filter("err", QueryBuilders.termQuery("error", true)))
                        : AggregationBuilders.avg("avg").field(DURATION))
                .subAggregation(AggregationBuilders.max("max").field(DURATION))
                .subAggregation(AggregationBuilders.filter("err", QueryBuilders.termQuery("error", true))));
        SearchResponse response = search("invoke", source);
        List<Map<String, Object>> rows = new ArrayList<>();
        Terms terms = response.getAggregations() == null ? null : response.getAggregations().get("g");
        if (terms == null) {
            return rows;
        }
        for (Terms.Bucket bucket : terms.getBuckets()) {
            if (fields.length > 1) {
                Terms inner = bucket.getAggregations().get("g2");
                for (Terms.Bucket b2 : inner.getBuckets()) {
                    Map<String, Object> row = callRow(b2);
                    row.put(fields[0], bucket.getKeyAsString());
                    row.put(fields[1], b2.getKeyAsString());
                    rows.add(row);
                }
            } else {
                Map<String, Object> row = callRow(bucket);
                row.put(fields[0], bucket.getKeyAsString());
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, Object> callRow(Terms.Bucket bucket) {
        Map<String, Object> row = new HashMap<>(8);
        Avg avg = bucket.getAggregations().get("avg");
        Max max = bucket.getAggregations().get("max");
        org.elasticsearch.search.aggregations.bucket.filter.Filter err = bucket.getAggregations().get("err");
        row.put("count", bucket.getDocCount());
        row.put("cost", Double.isInfinite(avg.getValue()) || Double.isNaN(avg.getValue()) ? 0D : avg.getValue() / 1000);
        row.put("max", Double.isInfinite(max.getValue()) ? 0D : max.getValue() / 1000);
        row.put("errorCount", err.getDocCount());
        return row;
    }

    private BoolQueryBuilder calls(Date start, Date end, String source, String target) {
        BoolQueryBuilder query = range(start, end);
        term(query, "source", source);
        term(query, "target", target);
        return query;
    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date start, Date end, String apiNames, String type) {
        BoolQueryBuilder query = range(start, end).filter(QueryBuilders.existsQuery("apiName"));
        if (apiNames != null && !apiNames.isEmpty()) {
            BoolQueryBuilder names = QueryBuilders.boolQuery();
            for (String name : apiNames.split("@@")) {
                names.should(QueryBuilders.termQuery("apiName.keyword", name));
            }
            query.filter(names);
        }
        term(query, "apiType", type);
        Map<String, Map<String, Object>> stats = new HashMap<>();
        for (Map<String, Object> row : groupCalls(query, "apiName", "apiType")) {
            Map<String, Object> stat = stats.computeIfAbsent((String) row.get("apiName"), k -> new HashMap<>(4));
            long count = ((Number) row.get("count")).longValue();
            long before = stat.get("count") == null ? 0 : ((Number) stat.get("count")).longValue();
            double time = stat.get("time") == null ? 0 : (Double) stat.get("time");
            stat.put("count", before + count);
            stat.put("time", (time * before + (Double) row.get("cost") * count) / (before + count));
            stat.put("type", row.get("apiType"));
        }
        return stats;
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date start, Date end, String apiName) {
        BoolQueryBuilder query = range(start, end);
        term(query, "apiName", apiName);
        List<Map<String, Object>> list = docs("invoke", query);
        for (Map<String, Object> doc : list) {
            doc.put("time", format(doc.get(TIMESTAMP), "yyyy-MM-dd HH:mm:ss"));
        }
        list.sort(Comparator.comparing(m -> -((Number) m.get(TIMESTAMP)).longValue()));
        return list;
    }

    @Override
    public List<Map<String, Object>> eventData(Date start, Date end, Map<String, String> params) {
        BoolQueryBuilder query = range(start, end);
        for (String field : new String[]{"type", "parentType", "appName", "ip"}) {
            term(query, field, params.get(field));
        }
        List<Map<String, Object>> list = docs("event", query);
        for (Map<String, Object> doc : list) {
            doc.put("time", format(doc.get(TIMESTAMP), "yyyy-MM-dd HH:mm:ss"));
        }
        return list;
    }

    /**
     * params: start, end ("yyyy-MM-dd HH:mm:ss" or ms), metrics ["ip-metric"] (all when absent).
     * Answer: instanceList {"appName\nip": "dead"} of the instances that reported, and "ip-metric": [{...data, xAxis}].
     */
    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        Date end = parseDate(params.get("end"), new Date());
        Date start = parseDate(params.get("start"), new Date(end.getTime() - 3600_000L));
        Object wanted = params.get("metrics");
        JSONObject ret = new JSONObject();
        JSONObject instanceList = new JSONObject();
        for (Map<String, Object> doc : docs("jmx", range(start, end))) {
            String ip = String.valueOf(doc.get("ip"));
            instanceList.put(doc.get("appName") + "\n" + ip, "dead");
            String key = ip + "-" + doc.get("metric");
            if (wanted instanceof List && !((List<?>) wanted).contains(key)) {
                continue;
            }
            JSONObject point = new JSONObject();
            if (doc.get("data") instanceof Map) {
                point.putAll((Map<String, Object>) doc.get("data"));
            }
            point.put("xAxis", format(doc.get(TIMESTAMP), "yyyy-MM-dd\nHH:mm:ss"));
            JSONArray series = ret.getJSONArray(key);
            if (series == null) {
                series = new JSONArray();
                ret.put(key, series);
            }
            series.add(point);
        }
        ret.put("instanceList", instanceList);
        return ret;
    }

    /** params: start, end, ip, appName, accountId, resourceName (all optional; last hour by default) */
    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> params) {
        Map<String, Object> p = params == null ? new HashMap<>() : params;
        Date end = parseDate(p.get("end"), new Date());
        Date start = parseDate(p.get("start"), new Date(end.getTime() - 3600_000L));
        BoolQueryBuilder query = range(start, end);
        for (String field : new String[]{"ip", "appName", "accountId", "resourceName"}) {
            term(query, field, p.get(field));
        }
        JSONArray array = new JSONArray();
        for (Map<String, Object> doc : docs("tenantmetrics", query)) {
            JSONObject item = new JSONObject(doc);
            item.put("xAxis", format(doc.get(TIMESTAMP), "HH:mm:ss"));
            array.add(item);
        }
        return array;
    }

    /** one root per calling service with its callees: [{name, type:"MService", children:[{name, type, cost}]}] */
    @Override
    public List<Map<String, Object>> queryTopology(Date start, Date end, String instance) {
        BoolQueryBuilder query = range(start, end);
        term(query, "source", instance);
        Map<String, Map<String, Object>> roots = new LinkedHashMap<>();
        for (Map<String, Object> row : groupCalls(query, "source", "target")) {
            Map<String, Object> root = roots.computeIfAbsent((String) row.get("source"), k -> {
                Map<String, Object> node = new HashMap<>(4);
                node.put("name", k);
                node.put("type", "MService");
                node.put("children", new ArrayList<Map<String, Object>>());
                return node;
            });
            Map<String, Object> child = new HashMap<>(4);
            child.put("name", row.get("target"));
            child.put("type", targetType((String) row.get("source"), (String) row.get("target"), start, end));
            child.put("cost", row.get("cost"));
            ((List<Map<String, Object>>) root.get("children")).add(child);
        }
        return new ArrayList<>(roots.values());
    }

    private String targetType(String source, String target, Date start, Date end) {
        List<Map<String, Object>> rows = groupCalls(calls(start, end, source, target), "type");
        return rows.isEmpty() ? "cloud" : (String) rows.get(0).get("type");
    }

    /** the instance-to-instance calls: [{source, sourceInstance, target, targetInstance, count, cost, max, errorCount}] */
    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date start, Date end, String instance) {
        BoolQueryBuilder query = range(start, end);
        term(query, "type", "cloud");
        if (instance != null && !instance.isEmpty()) {
            query.filter(QueryBuilders.boolQuery().should(QueryBuilders.termQuery("sourceInstance.keyword", instance))
                    .should(QueryBuilders.termQuery("targetInstance.keyword", instance)));
        }
        List<Map<String, Object>> edges = new ArrayList<>();
        for (Map<String, Object> row : groupCalls(query, "sourceInstance", "targetInstance")) {
            Map<String, Object> any = docs("invoke", range(start, end)
                    .filter(QueryBuilders.termQuery("sourceInstance.keyword", row.get("sourceInstance")))
                    .filter(QueryBuilders.termQuery("targetInstance.keyword", row.get("targetInstance")))).get(0);
            row.put("source", any.get("source"));
            row.put("target", any.get("target"));
            edges.add(row);
        }
        return edges;
    }

    private JSONObject graph(BoolQueryBuilder query, String sourceField, String targetField) {
        JSONArray nodes = new JSONArray();
        JSONArray links = new JSONArray();
        Map<String, String> seen = new LinkedHashMap<>();
        for (Map<String, Object> row : groupCalls(query, sourceField, targetField)) {
            String source = (String) row.get(sourceField);
            String target = (String) row.get(targetField);
            seen.putIfAbsent(source, "MService");
            seen.putIfAbsent(target, "MService");
            JSONObject link = new JSONObject(row);
            link.put("source", source);
            link.put("target", target);
            links.add(link);
        }
        seen.forEach((name, type) -> {
            JSONObject node = new JSONObject();
            node.put("id", name);
            node.put("name", name);
            node.put("type", type);
            nodes.add(node);
        });
        JSONObject data = new JSONObject();
        data.put("nodes", nodes);
        data.put("links", links);
        return data;
    }

    @Override
    public JSONObject queryTopo(Date start, Date end, String source, String target, String minDuration) {
        BoolQueryBuilder query = calls(start, end, source, target);
        term(query, "type", "cloud");
        query.filter(QueryBuilders.rangeQuery(DURATION).gte(Long.parseLong(minDuration) * 1000));
        return graph(query, "source", "target");
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date start, Date end, String source, String target, String minDuration) {
        BoolQueryBuilder query = calls(start, end, source, target);
        term(query, "type", "cloud");
        query.filter(QueryBuilders.rangeQuery(DURATION).gte(Long.parseLong(minDuration) * 1000));
        return graph(query, "sourceInstance", "targetInstance");
    }

    @Override
    public JSONObject queryComponentTopo(Date start, Date end, String source, String target, String type) {
        BoolQueryBuilder query = calls(start, end, source, target);
        term(query, "type", type);
        JSONObject data = graph(query, "source", "target");
        for (Object node : data.getJSONArray("nodes")) {
            JSONObject n = (JSONObject) node;
            if (!isSource(data, n.getString("name"))) {
                n.put("type", type);
            }
        }
        return data;
    }

    private static boolean isSource(JSONObject data, String name) {
        for (Object link : data.getJSONArray("links")) {
            if (name.equals(((JSONObject) link).get("source"))) {
                return true;
            }
        }
        return false;
    }

    /** the APIs called from source to target, slower than usedTime (ms), sorted by orderType (count|cost|max), top topLine */
    @Override
    public JSONObject queryInvokeDetail(Date start, Date end, String source, String target, String orderType, int topLine,
                                        int usedTime, String rangeOrder) {
        BoolQueryBuilder query = calls(start, end, source, target);
        query.filter(QueryBuilders.rangeQuery(DURATION).gte((long) usedTime * 1000));
        List<Map<String, Object>> rows = groupCalls(query, "apiName");
        String key = orderType == null || orderType.isEmpty() ? "count" : orderType;
        Comparator<Map<String, Object>> comparator = Comparator.comparingDouble(m -> ((Number) m.getOrDefault(key, 0)).doubleValue());
        rows.sort("asc".equalsIgnoreCase(rangeOrder) ? comparator : comparator.reversed());
        JSONObject ret = new JSONObject();
        ret.put("data", rows.subList(0, Math.min(topLine, rows.size())));
        return ret;
    }

    @Override
    public JSONObject queryApiInvoker(Date start, Date end, String source, String target, String apiName) {
        return invoker(calls(start, end, source, target), "cloud", apiName);
    }

    @Override
    public JSONObject queryComponentInvoker(Date start, Date end, String source, String target, String type, String apiName) {
        return invoker(calls(start, end, source, target), type, apiName);
    }

    private JSONObject invoker(BoolQueryBuilder query, String type, String apiName) {
        term(query, "type", type);
        if (apiName != null && !apiName.isEmpty()) {
            query.filter(QueryBuilders.wildcardQuery("apiName.keyword", "*" + apiName + "*"));
        }
        List<Map<String, Object>> rows = groupCalls(query, "apiName");
        rows.sort(Comparator.comparing(m -> -((Number) m.get("count")).longValue()));
        JSONObject ret = new JSONObject();
        ret.put("data", rows);
        return ret;
    }
}
