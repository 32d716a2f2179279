/*
 * Builds a table of health status for each service instance from the nodehealth metric recorded in
 * the last 30 seconds. query fetches the records through IMetricsEsDaoImpl, keeps one record per
 * distinct instanceId, and emits one row of three HTML cells per instance: app name, instance id
 * and a colored health label. getHealthInf turns the numeric level into a localized label, and
 * getTableLend supplies the matching three column headers. Any exception is logged and an
 * ExtChartData with no legend or rows is returned.
 */
package kd.bos.eye.api.dashboard.metrics.query.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 统计器 进程内部状态 mservice.nodehealth 0：初始化  10：健康  40：繁忙  100：过载  其他：错误
 */
public class ServiceHealthHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(ServiceHealthHandler.class);
    private static final String TIMESTAMP = "timestamp";
    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";
    /**
     * Cell template whose "value" placeholder (TABLE_TD_TMP_KEY) is replaced by the health label;
     * query uses it for levels of 40 and above.
     */
    private static final String TABLE_TD_TMP_RED = "<span style='color:red;'>value</span>";
    private static final String TABLE_TD_TMP_GREEN = "<span style='color:green;'>value</span>";
    private static final String TABLE_TD_TMP_WARN = "<span style='color:green;'>value</span>";
    private static final String TABLE_TD_TMP_KEY = "value";
    private static final String GC_COUNT_KEY = "gcCount";
    private static final String GC_MAX_TIME_KEY = "maxTime";
    private static final String GC_AVG_TIME_KEY = "avgTime";
    private static final String ZERO_KEY = "0";
    private static final String INSTANCE_ID_DEFAULT_KEY = "empty";
    private static final String HEALTH_TEMPLATE = "<table style='width:100%;text-align: center;font-size:15px'>" 
                                                  + "<tr><th>实例</th><th>健康状态</th></tr>"
                                                  + "<tr style='font-size:45px'>"
                                                  + "<td style='color:#f13405;font-weight: bold'>" 
                                                  + "instanceId"
                                                  + "<td style=health</td>"
                                                  + "<td style='color:#cssColor;font-weight: bold'>" 
                                                  + "health"
                                                  + "</td>" 
                                                  + "</tr></table>";
    /**
     * Both occurrences of "instanceId" are replaced, so the tooltip and the visible text carry the
     * same value, e.g. app "demo" gives <span title='demo' ...>demo</span>.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";
    
    /**
     * Headers in the same order as the three cells query adds per row; the English text is the
     * default when no localized resource exists.
     */
    private static List<String> getTableLend() {
    	String lend0 = LangRes.get("ServiceHealthHandler_0","Service Name");
    	String lend1 = LangRes.get("ServiceHealthHandler_1","Service Instance");
    	String lend2 = LangRes.get("ServiceHealthHandler_2","Health Status");
    	return Arrays.asList(lend0,lend1,lend2);
    }

    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        //时间范围，从当前时间回溯30秒 开始时间
        Calendar now = Calendar.getInstance();
        Date endD = now.getTime();
        now.add(Calendar.SECOND, -30);
        Date startD = now.getTime();

        ExtChartData extChartData = new ExtChartData();

        try {

            String appName = (String)parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = (String)parameter.getExtensionParameter().get(INSTANCE_KEY);

            MetricsCondition condition = new MetricsCondition();
            // Empty filters are left unset, so the query covers every app or instance when the
            // parameter is missing.
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.mservice.nodehealth");

            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.mservice.nodehealth");

            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            // Caps the range query at 10000 records.
            condition.setPageSize(10000);
            condition.setStart(startD);
            condition.setEnd(endD);

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.size(10000);
            sourceBuilder.sort(TIMESTAMP, SortOrder.DESC);
            sourceBuilder.trackTotalHits(true);

            IMetricsEsDao dao = new IMetricsEsDaoImpl();

            List<MetricsResultData> dataList = dao.queryMetricsRange(condition);

            // Reverses the DAO's order, so the per-instance loop below picks the record the DAO
            // returned last for that instance.
            Collections.reverse(dataList);

            //实例ID唯一，去重
            Set<String> uniSet = new HashSet<>();
            dataList.forEach(o -> uniSet.add(o.getInstanceId()));

            //表格输出,实例ID,应用名称
            int i = 1;
            // Row keys are "1", "2", ... in set iteration order; each value holds the three cell
            // strings, or is empty if nothing matched.
            Map<String, List<Object>> yData = new HashMap<>(16);
            for (String instanceIdVal : uniSet) {
                List<Object> list = new ArrayList<>(16);

                for (MetricsResultData metricsResultData : dataList) {
                    //非当前实例ID忽略
                    if (!instanceIdVal.equals(metricsResultData.getInstanceId())) {
                        continue;
                    }
                    list.add(TIP_HTML.replaceAll(INSTANCE_KEY, metricsResultData.getAppName()));
                    list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instanceIdVal));
                    String healthInfo = getHealthInf(metricsResultData.getVal());
                    
                    // The color uses the raw level, not the label: 40 and 100 are red, 0 and 10
                    // green; an unmapped level such as 55 shows "Error" in red, while -1 shows
                    // "Error" in green.
                    if (metricsResultData.getVal() >= 40) {//繁忙、过载显示红色
                        list.add(TABLE_TD_TMP_RED.replace(TABLE_TD_TMP_KEY, healthInfo));
                    } else {
                        list.add(TABLE_TD_TMP_GREEN.replace(TABLE_TD_TMP_KEY, healthInfo));
                    }
                    // Only the first matching record per instance is used, so each row has exactly
                    // three cells.
                    break;
                }
                yData.put(String.valueOf(i), list);
                i++;
            }
            extChartData.setLegend(getTableLend());
            extChartData.setyData(yData);
        } catch (Exception e) {
            log.error("Count fullGC query error={}", e.getMessage());
        }
        return extChartData;
    }
    
    /**
     * Converts the level with MetricsUtils.floatToInt and maps 0, 10, 40 and 100 to Initialize,
     * Healthy, Busy and Overload; every other integer yields Error.
     */
    private String getHealthInf(double level) {
        int intLevel = MetricsUtils.floatToInt((float)level);
        String info = "";
        switch (intLevel) {
            case 0:
                info = LangRes.get("ServiceHealthHandler_3","Initialize");
                break;
            case 10:
                info = LangRes.get("ServiceHealthHandler_4","Healthy");
                break;
            case 40:
                info = LangRes.get("ServiceHealthHandler_5","Busy");
                break;
            case 100:
                info = LangRes.get("ServiceHealthHandler_6","Overload");
                break;
            default:
                info = LangRes.get("ServiceHealthHandler_7","Error");
                break;
        }
        return info;
    }
}
