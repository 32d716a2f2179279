/*
 * Answers a chart query against Prometheus. For each requested metric it builds a PromQL
 * statement, or takes a custom one, runs a range or instant query through PromApiQueryDao, and
 * turns each returned series into a legend with a time-to-value map. Afterwards the collected
 * timestamps form one sorted shared x axis, and every series is laid onto it with null where it
 * has no point. The result goes into BaseChartData with the last instant value and a map from
 * legend to metric id. A metric that fails is logged and skipped, so the other metrics still
 * appear.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.eye.api.unifiedmetrics.MetricSpiServiceLoader;
import kd.bos.eye.api.unifiedmetrics.entity.MetricDictionary;
import kd.bos.eye.api.unifiedmetrics.entity.MetricParam;
import kd.bos.eye.api.unifiedmetrics.entity.SpecificSourceMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.TokenQueryCondition;
import kd.bos.eye.api.unifiedmetrics.entity.UnifiedMetrics;
import kd.bos.eye.api.unifiedmetrics.entity.UnitEntity;
import kd.bos.eye.api.unifiedmetrics.helper.DictionaryParseHelper;
import kd.bos.eye.api.unifiedmetrics.helper.ValueTypeEnum;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.api.unifiedmetrics.prometheus.dao.PromApiQueryDao;
import kd.bos.eye.api.unifiedmetrics.prometheus.dao.PromTimeUnit;
import kd.bos.eye.api.unifiedmetrics.prometheus.dao.PromqlHelper;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromApiArgs;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResponse;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromResult;
import kd.bos.eye.api.unifiedmetrics.prometheus.pojo.PromqlArgsMedia;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.MetricQueryService;
import kd.bos.eye.spi.MetricsCondition;
import kd.bos.eye.spi.QueryCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * prometheus指标查询服务，从dao层拿到返回的对象进行封装，包括解析，转换单位等。返回前端能用的图表数据结构体
 *
 */
public class PromMetricQueryService implements MetricQueryService {

    private static Log logger = LogFactory.getLog(PromMetricQueryService.class);

    //一些默认 配置
    private static final String DEFAULT_STEP = "1m";
    private static final String DEFAULT_INTERVAL_TIME = "1m";

    @Override
    public BaseChartData query(QueryCondition condition) {
        // Only a TokenQueryCondition is accepted; any other type fails this cast outside the try
        // block, before anything is queried.
        TokenQueryCondition tkCondition = (TokenQueryCondition) condition;
        long start = tkCondition.getStart();
        long end = tkCondition.getEnd();
        List<MetricsCondition> metrics = tkCondition.getMetrics();
        //step和时间间隔都判断一下
        String step = StringUtils.isEmpty(condition.getStep()) ? DEFAULT_STEP : condition.getStep();
        // Declared outside the loop, so once an instant metric replaces it with a minute interval
        // derived from start and end, later metrics in the same request use that value too.
        String intervalTime = DEFAULT_INTERVAL_TIME;
        PromApiQueryDao dao = new PromApiQueryDao();
        //多个指标的情况下，可能x轴时间上会混乱，默认x轴时间用这个timeSet收集
        Set<String> timeSet = new HashSet<>();
        //resultMap用来收集结果，外层map key是图例，内层k是时间，v是值
        Map<String, Map<String, String>> resultMap = new HashMap<>(16);
        // Gets one entry per returned series in arrival order, so it can list a legend twice while
        // resultMap keeps only the last series stored under that legend.
        List<String> legends = new ArrayList<>(10);
        //组装标准返回的对象，生成出来的数据格式很不标准，在返回前要进行重排
        Map<String, List<Object>> yData = new HashMap<>(16);
        //单值返回时用这个值字段
        String singleVal = "";
        //图例关联的map映射
        Map<String, String> legendMap = new HashMap<>(3);

        for (MetricsCondition metric : metrics) {
            String metricId = metric.getId();
            String valueType = metric.getValueType();
            String unitStr = metric.getTargetUnit();

            //处理参数过滤字段，去掉空字符场景
            Map<String, String> paramsMap = metric.getParams();
            if (paramsMap == null) {
                paramsMap = new HashMap<>(6);
            }
            // Drops parameters with null or empty values, e.g. {method=GET, uri=} becomes
            // {method=GET}; the result is used only to stand in for labels when Prometheus returns
            // none.
            Map<String, String> nonEmptyValMap = paramsMap.entrySet().stream().filter(entry -> StringUtils.isNotEmpty(entry.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            //处理group过滤字段
            List<String> nonEmptyKeys = new ArrayList<>(nonEmptyValMap.size());
            if (StringUtils.isNotEmpty(metric.getGroup())) {
                // Splits on bare commas without trimming: "method,uri" gives method and uri, while
                // "method, uri" gives " uri" with a leading space that matches no label.
                String[] arr = metric.getGroup().split(",");
                nonEmptyKeys.addAll(Arrays.asList(arr));
            }

            //判断是否为范围取值
            boolean isRange = ValueTypeEnum.RANGE.valueType.equalsIgnoreCase(valueType);
            //对于单值的 把interval都设为最小的m
            if (!isRange) {
                intervalTime = PromqlHelper.getInterval(start, end, PromTimeUnit.MINUTES);
            }
            PromqlArgsMedia media = new PromqlArgsMedia();
            media.setMetrics(metric.getMetric());
            media.setGroup(metric.getGroup());
            media.setLabels(metric.getParams());
            media.setTopN(metric.getTop());
            try {
                // Returns null for an unknown func; the template is used only for non-custom
                // queries.
                String funcExp = PromJsonParseHelper.getExpression(metric.getFunc());
                //需要对单位进行特殊处理
                if (StringUtils.isNotEmpty(metric.getTargetUnit())) {
                    //unitMark的空值判断在解析转换方法体里处理
                    UnitEntity unit = DictionaryParseHelper.getUnitEntity(metric.getSourceUnit());
                    // The conversion expression comes from the source unit's entry for the
                    // requested target unit and reaches the PromQL through media.
                    media.setUnitExp(unit.getTransExpExp(metric.getTargetUnit()));
                }
                //时间间隔参数 默认取1分钟
                media.setInterval(intervalTime);
                //指标语句 type=2 的用自定义promql语句，其他的需要拼接
                boolean isCustomQuery = "2".equals(metric.getQueryType());
                // With queryType "2" the metric's own query is sent verbatim, so the group,
                // labels, topN, unit and interval set on media have no effect on it.
                String promql = isCustomQuery ? metric.getQuery() : PromqlHelper.formatPromQL(funcExp, media);
                PromApiArgs args = new PromApiArgs();
                args.setQuery(promql);
                args.setStep(step);
                args.setInterval(intervalTime);
                args.setTime(String.valueOf(end));
                args.setStart(String.valueOf(start));
                args.setEnd(String.valueOf(end));
                args.setToken(tkCondition.getToken());

                PromResponse response = isRange ? dao.queryRange(args) : dao.querySingle(args);
                // Any status other than success only logs the error field, and this metric
                // contributes nothing.
                if ("success".equalsIgnoreCase(response.getStatus())) {
                    List<PromResult> results = response.getData().getResult();
                    for (PromResult result : results) {
                        Map<String, String> labels = result.getMetric();
                        //prometheus未返回标签时，使用前端传的过滤字段  如method=GET
                        if (labels == null || labels.isEmpty()) {
                            // With no labels from Prometheus, the non-empty request parameters
                            // stand in, e.g. {method=GET}, so the legend can still tell series
                            // apart.
                            labels = nonEmptyValMap;
                        }
                        //按group字段过滤标签
                        if (!nonEmptyKeys.isEmpty()) {
                            // Keeps only label keys named in group; e.g. group "method" turns
                            // {method=GET, uri=/a} into {method=GET}, and the dropped labels
                            // vanish from the legend.
                            labels = labels.entrySet().stream().filter(entry -> nonEmptyKeys.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                        }
                        //判空结束

                        String legend = jointLegend(labels, metric.getMetric(), unitStr);
                        //添加图例关联，方便前端处理右键点击事件
                        legendMap.put(legend, metricId);
                        legends.add(legend);
                        String[][] values = result.getValues();
                        String[] value = result.getValue();
                        Map<String, String> valueMap = new HashMap<>(16);
                        if (isRange) {
                            // A range result holds [time, value] pairs, and every time joins
                            // timeSet so all series share one x axis.
                            for (String[] timeArray : values) {
                                timeSet.add(timeArray[0]);
                                valueMap.put(timeArray[0], format(timeArray[1]));
                            }
                        } else {
                            //单个值返回到前端样式上有些不一样，
                            // 正常拿值:metric的响应区域data,value数组里第一个row是时间，第二个是返回值
                            timeSet.add(value[0]);
                            // An instant result has a single [time, value] pair.
                            valueMap.put(value[0], format(value[1]));
                            // Each instant series overwrites this, so textValue ends up with the
                            // last one processed.
                            singleVal = format(value[1]);
                        }
                        resultMap.put(legend, valueMap);
                    }
                } else {
                    logger.warn("PromMetricQueryService#query no data back.", response.getError());
                }
            } catch (Exception e) {
                logger.error("PromMetricQueryService#query error.", e);
            }
        }

        //把时间放到list 需要排个序  图例已添加进去，已通过for循环直接放了数组
        List<String> xData = new ArrayList<>(timeSet.size());
        xData.addAll(timeSet);
        // Sorts the timestamps as strings, which matches numeric order while they all have the
        // same number of digits.
        Collections.sort(xData);
        //数据后处理部分
        List<String> formatXData = new ArrayList<>(xData.size());
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Timestamps are read as whole seconds and multiplied by 1000 for Date; the text uses the
        // JVM's default time zone.
        xData.forEach(s -> formatXData.add(sdf.format(new Date(Long.parseLong(s) * 1000L))));

        for (Map.Entry<String, Map<String, String>> entry : resultMap.entrySet()) {
            List<Object> yMetric = new ArrayList<>(xData.size());
            Map<String, String> values = entry.getValue();
            for (String time : xData) {
                // A time at which this series has no point yields null, keeping every y list the
                // same length and order as xData.
                yMetric.add(values.get(time));
            }
            yData.put(entry.getKey(), yMetric);
        }
        BaseChartData chartData = new BaseChartData();
        chartData.setLegend(legends);
        chartData.setxData(formatXData);
        chartData.setyData(yData);
        chartData.setTextValue(singleVal);
        chartData.setLegendMap(legendMap);
        return chartData;
    }


    /**
     * Normalises one value. Empty or "NaN" becomes "0", and a decimal such as "3.14159" is rounded
     * to "3.14". Integers such as "42", and so timestamps, pass unchanged, as do forms like "1e5"
     * or "+Inf". String.format follows the default locale for the decimal separator.
     */
    public static String format(String val) {
        if (StringUtils.isEmpty(val) || "NaN".equals(val)) {
            return "0";
        }
        //时间时间戳要保留不能数字化
        if (isDecimal(val)) {
            double number = Double.parseDouble(val);
            String formatted = String.format("%.2f", number);
            return formatted;
        } else {
            return val;
        }
    }

    /**
     * Matches only plain decimals with digits on both sides of one dot and an optional leading
     * minus: "-0.5" matches, while ".5", "5." and "5" do not. The pattern is compiled on every
     * call.
     */
    private static boolean isDecimal(String str) {
        if (str == null) {
            return false;
        }
        // 可选的"-"开头，一个或多个数字，后面跟着一个"."，再跟着一个或多个数字
        Pattern pattern = Pattern.compile("^-?\\d+\\.\\d+$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Builds a series label. Without a metric name it falls back to the labels: none gives "", one
     * gives its value, and more give the map's toString. Otherwise it loads the full catalogue
     * through the SPI loader on every call and looks the metric up by item. It then appends unit
     * and alias-renamed labels to the display name, e.g. name Requests, unit ms and {method=GET}
     * with alias Method give "Requests(ms){Method=GET}".
     */
    private static String jointLegend(Map<String, String> labels, String metric, String unit) {
        if (StringUtils.isEmpty(metric)) {
            if (labels == null || labels.isEmpty()) {
                return "";
            } else {
                return labels.size() == 1 ? labels.values().iterator().next() : labels.toString();
            }
        }
        //有可能是获取不到单位
        String unitStr = StringUtils.isEmpty(unit) ? "" : String.format("(%s)", unit);
        MetricSpiServiceLoader loader = new MetricSpiServiceLoaderImpl();
        List<SpecificSourceMetrics> allMetrics = new ArrayList<>(16);
        List<UnifiedMetrics> all = loader.loadMetaReader().provide();
        all.forEach(u -> {
            allMetrics.addAll(u.getMetrics());
        });
        // A duplicate item across the catalogue makes toMap throw IllegalStateException; query's
        // catch then logs it and skips the rest of that metric's results.
        Map<String, SpecificSourceMetrics> metricMap = allMetrics.stream().collect(Collectors.toMap(MetricDictionary::getItem, metrics -> metrics));
        SpecificSourceMetrics sourceMetrics = metricMap.get(metric);
        // An unknown metric keeps its raw name, e.g. "up" with unit s gives "up(s)".
        if (sourceMetrics == null) {
            return metric + unitStr;
        }
        String metricName = sourceMetrics.getName();
        List<MetricParam> params = sourceMetrics.getParams();
        StringBuilder builder = new StringBuilder(metricName);
        builder.append(unitStr);
        // Without labels or declared parameters, the legend is only the name and unit.
        if (labels == null || labels.isEmpty() || params == null || params.size() == 0) {
            return builder.toString();
        }
        // A duplicate parameter name makes toMap throw IllegalStateException, and a null alias
        // makes it throw NullPointerException.
        Map<String, String> paramMap = params.stream().collect(Collectors.toMap(MetricParam::getName, MetricParam::getAlias));
        if (!paramMap.isEmpty()) {
            builder.append("{");
            for (Map.Entry<String, String> entry : labels.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                //图例label化
                builder.append(paramMap.get(key)).append("=").append(val);
            }
            builder.append("}");
        }
        return builder.toString();
    }
}
