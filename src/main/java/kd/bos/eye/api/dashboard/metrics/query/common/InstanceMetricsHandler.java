/*
 * Builds a time-series chart of one metric for one instance. It checks the extension parameters,
 * loads the metric's data points for the time range through IMetricsEsDao, and passes each value
 * through a unit-conversion expression. Each point becomes an x label and a single y value under
 * one legend. If a required parameter is missing or invalid, the chart comes back empty apart from
 * anything already set. An exception while querying is logged, and the method returns whatever
 * points were collected before it.
 */
package kd.bos.eye.api.dashboard.metrics.query.common;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/****
 * 查询单个实例某项指标的时间序列数据
 *
 */
public class InstanceMetricsHandler implements IMetricsData {

    private static final String TYPE_KEY = "realTime";

    private static final Log log = LogFactory.getLog(InstanceMetricsHandler.class);

    /**
     * Passed to the condition as the page size, so one query returns at most this many points.
     */
    private static final int RESPONSE_MAX_DATA_SIZE = 10000;

    @Override
    public BaseChartData query(BaseQueryParameter parameter) {

        // Created on each call because SimpleDateFormat is not thread-safe and the lambda below
        // uses it for every point.
        SimpleDateFormat dateFormatForView = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ExtChartData chartData = new ExtChartData();
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        String queryMetrics = (String)parameter.getExtensionParameter().get("queryMetrics");
        String valueType = (String)parameter.getExtensionParameter().get("valueType");
        String unit = (String)parameter.getExtensionParameter().get("unit");
        String instanceId = (String)parameter.getExtensionParameter().get("instanceId");
        String legend = (String)parameter.getExtensionParameter().get("legend");
        String unitExp = (String)parameter.getExtensionParameter().get("unitExp");

        if(StringUtils.isEmpty(instanceId)) {
            logError("not input instanceId!");
            return chartData;
        }

        if (StringUtils.isEmpty(legend)) {
            logError("not input legend!");
            return chartData;
        }

        // The metric name must start with "kd.metrics.", compared in lower case, so
        // "KD.Metrics.cpu" passes but "jvm.cpu" is rejected.
        if (StringUtils.isEmpty(queryMetrics)
                || !queryMetrics.toLowerCase(Locale.ENGLISH).startsWith("kd.metrics.")) {
            logError("not input metrics!");
            return chartData;
        }

        if (StringUtils.isEmpty(queryMetrics)) {
            logError("not input metrics!");
            return chartData;
        }

        // Only the exact, case-sensitive strings "int" and "float" are accepted; they choose the
        // branch that formats each y value below.
        if (StringUtils.isEmpty(valueType) ||
                !(valueType.equals("int") || valueType.equals("float"))) {
            log.error("input valueType={},not int and float", valueType);
            return chartData;
        }

        if (StringUtils.isEmpty(unit)) {
            logError("not input unit!");
            return chartData;
        }

        // With no unitExp, "/1" is appended, so a value of 2048 becomes "2048/1" and evaluates
        // back to 2048.0. A unitExp of "/1024" would give 2.0 instead.
        if (StringUtils.isEmpty(unitExp)){
            unitExp = "/1";
        }
        // The lambda below needs an effectively final copy because unitExp may be reassigned
        // above.
        String finalExp = unitExp;

        chartData.setUnit(unit);

        List<String> legendList = Collections.singletonList(legend);

        List<String> xData = new ArrayList<>(16);
        Map<String, List<Object>> yData = new HashMap<>(1);
        try {
            MetricsCondition condition = new MetricsCondition();
            // If start or end is empty, no query runs and the chart gets empty x and y data.
            if(StringUtils.isNotEmpty(instanceId)
                    && StringUtils.isNotEmpty(queryMetrics)
                    && StringUtils.isNotEmpty(start)
                    && StringUtil.isNotEmpty(end)) {
                condition.setInstanceId(instanceId);
                condition.setMetrics(queryMetrics);
                condition.setStart(condition.stringToDate(start));
                condition.setPageSize(RESPONSE_MAX_DATA_SIZE);
                condition.setEnd(condition.stringToDate(end));
                IMetricsEsDao dao = new IMetricsEsDaoImpl();
                List<Object> dataY = new ArrayList<>(16);
                List<MetricsResultData> dataList = dao.queryMetricsRange(condition);
                // Each result adds one x label and one y value in the same order, so the two lists
                // stay aligned. The legend key is put again for every point but always maps to the
                // same list. With no results, yData stays an empty map.
                dataList.forEach(metricsData -> {
                    String time = dateFormatForView.format(metricsData.getTimestamp());
                    double metricsValue = metricsData.getVal();
                    // 表达式确认，转换后的值依旧可能是计算式
                    try {
                        // toPlainString avoids scientific notation, which the expression check
                        // would reject. For example, 1.0E-7 becomes "0.00000010" before the unit
                        // expression is appended.
                        String tranExp = BigDecimal.valueOf(metricsValue).toPlainString() + finalExp;
                        metricsValue = evaluateExpression(tranExp);
                    } catch (ScriptException se) {
                        log.error("Query metrics={},The unit conversion expression of {} is incorrect.",
                                queryMetrics, finalExp);
                    }

                    float floatVal = (float) metricsValue;
                    xData.add(time);
                    // 整型
                    if (valueType.equals("int")) {
                        // Rounds half up to a long, so 2.5 becomes 3 and 2.4 becomes 2.
                        long value = Math.round(metricsValue);
                        dataY.add(value);
                    } else if (valueType.equals("float")) {
                        String formatValue = MetricsUtils.format(floatVal, null);
                        dataY.add(formatValue);
                    }
                    yData.put(legend, dataY);
                  });
                }
       } catch (Exception e) {
            log.error(e);
       }
        chartData.setxData(xData);
        chartData.setLegend(legendList);;
        chartData.setyData(yData);
        chartData.setMetrics(queryMetrics);
        return chartData;
    }

    /**
     * A new engine is looked up on each call. A string that passes isMathExpression is evaluated
     * by the engine; otherwise the raw string is handed to Double.parseDouble. A
     * NumberFormatException from that parse is not a ScriptException, so it reaches the outer
     * catch in query and ends the loop.
     */
    private static double evaluateExpression(String expression) throws ScriptException {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("js");
        Object result = isMathExpression(expression) ? engine.eval(expression) : expression;
        return Double.parseDouble(result.toString());
    }

    private static boolean isMathExpression(String input) {
        // The atomic group allows only digits, whitespace, parentheses, dots and the four
        // arithmetic operators. Any letter makes the whole input fail to match.
        String mathExpressionRegex = "^(?>[\\d\\s().+\\-*/]+)$";
        return input.matches(mathExpressionRegex);
    }

    private void logError(String msg) {
        log.error(msg);
    }

}
