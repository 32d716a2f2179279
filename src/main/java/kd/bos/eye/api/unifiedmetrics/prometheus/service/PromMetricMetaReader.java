/*
 * Builds the Prometheus metric catalogue, grouped by tag, from the shared tag and metric
 * dictionaries plus the Prometheus dictionary. A common metric is kept only when the Prometheus
 * dictionary has a mapping for its item key, and its item is replaced by the mapped Prometheus
 * metric name. Prometheus-only custom metrics are then appended. Each metric is copied into a
 * SpecificSourceMetrics, given its unit's transform unit and bucketed by tag, and the buckets come
 * out in the tag dictionary's order.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.unifiedmetrics.MetricMetaReader;
import kd.bos.eye.api.unifiedmetrics.entity.MetricDictionary;
import kd.bos.eye.api.unifiedmetrics.entity.MetricsTag;
import kd.bos.eye.api.unifiedmetrics.entity.SpecificSourceMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.UnitEntity;
import kd.bos.eye.api.unifiedmetrics.helper.DictionaryParseHelper;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromItem;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromMetricDictionary;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 从静态的json字典配置文件里读取所有的指标，返回
 *
 */
public class PromMetricMetaReader implements MetricMetaReader {
    private static Log logger = LogFactory.getLog(PromMetricMetaReader.class);

    @Override
    public List<UnifiedMetrics> provide() {
        List<UnifiedMetrics> ret = new ArrayList<>(8);

        try {
            //读取默认配置文件，获取所有标签库，指标信息
            List<MetricsTag> tags = DictionaryParseHelper.getMetricsTag();
            List<MetricDictionary> commonMetrics = DictionaryParseHelper.getMetricDictionary();
            PromMetricDictionary promMetrics = PromJsonParseHelper.getPromMetricDictionary();
            List<MetricDictionary> customMetrics = promMetrics.getCustomMetrics();
            List<PromItem> promItems = promMetrics.getCommonMetrics();
            //这边需要过滤一下通用指标   模型的对应名称
            Map<String, String> itemMapping = promItems.stream().collect(Collectors.toMap(PromItem::getKey, PromItem::getItem));
            commonMetrics = commonMetrics.stream().filter(m -> itemMapping.containsKey(m.getItem())).collect(Collectors.toList());
            //添加自定义的指标信息
            commonMetrics.addAll(customMetrics);
            Map<String, List<SpecificSourceMetrics>> tagGroup = new HashMap<>();
            for (MetricDictionary dictionary : commonMetrics) {
                String key = dictionary.getItem();
                String itemName = itemMapping.containsKey(key) ? itemMapping.get(key) : key;
                // The JSON round trip builds a new SpecificSourceMetrics carrying the dictionary
                // fields, so setting item below leaves the dictionary entry untouched.
                SpecificSourceMetrics metrics = JSONUtils.cast(JSONUtils.toString(dictionary), SpecificSourceMetrics.class);
                //强制用重映射后的名称，名称即promql 的指标名称
                metrics.setItem(itemName);
                //转化单位字段逻辑，从单位字典表里查询值更新一下，属于比较通用的逻辑
                UnitEntity entity = DictionaryParseHelper.getUnitEntity(metrics.getUnit());
                metrics.setTransformUnit(entity.getTransformUnit());
                List<SpecificSourceMetrics> finalMetrics = tagGroup.computeIfAbsent(metrics.getTag(), k -> new ArrayList<>());
                finalMetrics.add(metrics);
            }
            // Iterating the tag dictionary rather than tagGroup fixes the output order to the tag
            // file and drops metrics whose tag is not listed there.
            for (MetricsTag tag : tags) {
                //只保留有指标的标签分类
                if (tagGroup.containsKey(tag.getName())) {
                    UnifiedMetrics um = new UnifiedMetrics();
                    um.setName(tag.getName());
                    um.setAlias(tag.getAlias());
                    um.setMetrics(tagGroup.get(tag.getName()));
                    ret.add(um);
                }
            }
        } catch (Exception e) {
            // Any failure, including a dictionary read, is logged and the list built so far is
            // returned; the list is empty when the error comes before the final loop.
            logger.error(e);
        }
        return ret;
    }
}
