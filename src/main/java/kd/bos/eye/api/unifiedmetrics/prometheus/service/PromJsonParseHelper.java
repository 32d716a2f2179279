/*
 * Loads two Prometheus JSON dictionary files: the function expression templates and the metric
 * dictionary. Only the map from function type to expression is cached, in a volatile field filled
 * on first use; getFuncExpression and getPromMetricDictionary parse their file again on every
 * call.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.helper.JsonFileParser;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.FunctionExpression;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromMetricDictionary;
import kd.bos.util.JSONUtils;

/**
 * prometheus相关的json配置解析助手类，静态配置，初次访问加载，后续直接用缓存
 *
 */
public class PromJsonParseHelper {

    private static final String PROMETHEUS_FUNC_EXP = "unifiedmetrics/prometheus/FunctionExpression.json";
    private static final String PROMETHEUS_METRIC_DICTIONARY = "unifiedmetrics/prometheus/MetricDictionary.json";
    //函数类型到表达式的缓存
    private static volatile Map<String, String> expMap;

    /**
     * 按函数类型获取表达式，首次调用时加载缓存
     */
    public static String getExpression(String func) throws IOException {
        // Reads the volatile field once so the rest of the call works on one map. Concurrent first
        // calls may each load the file, but each publishes a fully built map. If loading throws,
        // the field stays null and the next call retries.
        Map<String, String> map = expMap;
        if (map == null) {
            Map<String, String> loaded = new HashMap<>();
            List<FunctionExpression> funcList = getFuncExpression();
            funcList.forEach(f -> {
                // A repeated type overwrites the earlier entry, so the last one in the file wins.
                String s = loaded.put(f.getType(), f.getExpression());
            });
            expMap = loaded;
            map = loaded;
        }
        // Yields null for a type that is not in the file.
        return map.get(func);
    }



    /**
     * description: 获取公式配置，直接只读整个文件内容
     *
     * @return {@code List<FunctionExpression>}
     * @throws IOException
     */
    public static List<FunctionExpression> getFuncExpression() throws IOException {
        return JSONUtils.cast(JsonFileParser.parseDictionaryFile(PROMETHEUS_FUNC_EXP), List.class, FunctionExpression.class);
    }

    public static PromMetricDictionary getPromMetricDictionary() throws IOException {
        return JSONUtils.cast(JsonFileParser.parseDictionaryFile(PROMETHEUS_METRIC_DICTIONARY), PromMetricDictionary.class);
    }
}
