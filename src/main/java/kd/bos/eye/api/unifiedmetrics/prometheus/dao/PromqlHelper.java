/*
 * Builds PromQL text in three ways: it turns a start/end span into a rounded-up range string,
 * fills a template's "#" placeholders from a PromqlArgsMedia, and appends label sets and ranges to
 * a metric name. Every method is static and holds no state.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.dao;

import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromqlArgsMedia;
import kd.bos.util.StringUtils;

/**
 * @description : PROMQL 构造帮助类
 */
public class PromqlHelper {
    /**
     * 指标占位符
     */
    private static final String REGEX_METRIC = "#metric";

    /**
     * 聚合函数
     */
    private static final String REGEX_GROUP = "#group";
    /**
     * 标签占位符
     */
    private static final String REGEX_LABELS = "#label";
    /**
     * 时间区间占位符
     */
    private static final String REGEX_INTERVAL = "#interval";
    /**
     * 转换表达式占位符
     */
    private static final String REGEX_UNIT_EXPRESSION = "#convert";

    /**
     * Placeholder for the top-N count, filled from getTopN.
     */
    private static final String REGEX_N = "#n";
    /**
     * 聚合函数
     */
    private static final String AGG_BY = "by(%s)";
    /**
     * 计算时间区间
     * @param start 开始时间，秒时间戳
     * @param end 结束时间，秒时间戳
     * @param timeUnit 时间单位
     * @return 向上取整的区间值加单位，至少为 1
     */
    public static String getInterval(long start, long end , PromTimeUnit timeUnit) {
        // Seconds are converted to milliseconds, then divided by the unit length and rounded up.
        // For example, start 0 and end 150 with MINUTES gives 150000/60000 = 2.5, which becomes
        // "3m"; an end at or before start gives "1m".
        long interval = (end - start)*1000;
        String unit = timeUnit.unit;
        long den = timeUnit.millisTo;
        int range = (int)Math.ceil((double)interval / den);
        range = range <= 0 ? 1 : range;
        return range + unit;
    }

    /**
     * 对 Prom原始语句进行格式化
     * @param template Prom原始语句模板 含有占位符
     * @param property PROMQL属性对象
     * @return 经过格式化的PROMQL语句
     */
    public static String formatPromQL(String template , PromqlArgsMedia property) {
        // Placeholders are replaced through regex replaceAll in this order. Because the
        // replacement values are substituted as regex replacements, their "$" and "\" characters
        // are not taken literally.
        template = template.replaceAll(REGEX_METRIC , property.getMetrics());
        Map<String, String> param = property.getLabels();
        StringBuilder params = new StringBuilder();
        if (param != null && !param.isEmpty()) {
            for (Map.Entry<String, String> entry : param.entrySet()){
                if (StringUtils.isEmpty(entry.getValue())){
                    continue;
                }
                // Each label with a non-empty value becomes key="value" followed by a trailing
                // comma. For example, {app:"a", env:""} yields app="a",; the template is expected
                // to supply the braces.
                params.append(entry.getKey()).append("=").append("\"").append(entry.getValue()).append("\"").append(",");

            }
        }
        template = template.replaceAll(REGEX_LABELS , params.toString());
        // An empty interval or topN leaves "#interval" or "#n" in the template, while "#convert"
        // and "#group" are always removed or filled.
        if (StringUtils.isNotEmpty(property.getInterval())){
            template = template.replaceAll(REGEX_INTERVAL , property.getInterval());
        }
        if (StringUtils.isNotEmpty(property.getTopN())){
            template = template.replaceAll(REGEX_N , property.getTopN());
        }
        // 没有转换表达式时将占位符去掉
        String unitExp = property.getUnitExp();
        unitExp = StringUtils.isEmpty(unitExp) ? "" : unitExp;
        template = template.replaceAll(REGEX_UNIT_EXPRESSION , unitExp);
        String group = property.getGroup();
        // A group such as "instance" becomes "by(instance)"; an empty group removes the
        // placeholder.
        group = StringUtils.isEmpty(group) ? "" : String.format(AGG_BY,group);
        template = template.replaceAll(REGEX_GROUP , group);
        return template;
    }

    /**
     * 构造即时向量查询语句，参数不为空时以 {key=value,} 的形式拼接在指标后
     *
     * @param metric 指标
     * @param param 参数
     * @return Prom查询语句
     */
    public static String createVectorPromQL(String metric , Map<String , String> param) {
        // Values are appended without quotes, so callers must quote them, and a trailing comma is
        // left before "}". For example, "up" with {job:"\"a\""} gives up{job="a",}.
        StringBuilder pql = new StringBuilder(metric);
        if (param != null && !param.isEmpty()){
            pql.append("{");
            for (Map.Entry<String, String> entry : param.entrySet()){
                pql.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
            }
            pql.append("}");
        }
        return pql.toString();
    }

    /**
     * 构造范围向量查询语句，参数拼接方式同即时向量，末尾追加时间区间，如 [5m]
     *
     * @param metric 指标
     * @param param 参数
     * @param interval 前多少单位时间的数据
     * @param timeUnit 时间单位
     * @return PromQL
     */
    public static String createMatrixPromQL(String metric , Map<String , String> param , int interval , PromTimeUnit timeUnit) {
        StringBuilder pql = new StringBuilder(metric);
        if (param != null && !param.isEmpty()){
            pql.append("{");
            for (Map.Entry<String, String> entry : param.entrySet()){
                pql.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
            }
            pql.append("}");
        }
        // Appends the range selector, so interval 5 with MINUTES gives "[5m]".
        pql.append("[").append(interval).append(timeUnit.unit).append("]");
        return pql.toString();
    }
}
