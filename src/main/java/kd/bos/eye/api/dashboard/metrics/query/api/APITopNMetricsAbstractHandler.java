/*
 * Builds the top-N API chart shared by the hot and slow handlers. loadData checks the governance
 * API-call switch and reads N from the request. It then asks APITopNQuery for ranked stats over
 * the start–end window, taking the count block for the hot type or the time block otherwise.
 * Finally it turns that block into a one-series TopChartData keyed by the localized legend.
 */
package kd.bos.eye.api.dashboard.metrics.query.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.base.TopChartData;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.govern.GovernConfigs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

public abstract class APITopNMetricsAbstractHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(APITopNMetricsAbstractHandler.class);
    protected static final String XAXIS = "xAxis";
    protected static final String YAXIS = "yAxis";
    protected static final String API_CALLS = "API调用次数";
    protected static final String API_RT = "API响应时间(毫秒)";
    /**
     * Key in the query's extension parameters that holds the requested N as a string.
     */
    protected static final String TOP_VALUE_PARA_KEY = "topN";

    protected static String getApiCalls() {
        return LangRes.get("APITopNMetricsAbstractHandler_0", "API call count", new Object[0]);
    }

    protected static String getApiRt() {
        return LangRes.get("APITopNMetricsAbstractHandler_1", "API Response Time (milliseconds)", new Object[0]);
    }

    /**
     * Starts from 5 and takes the requested value only when it is numeric and between 0 and 10
     * inclusive. So "3" gives 3, while "12", "abc" or a missing key gives 5, and any exception
     * while reading the parameter is logged and also leaves 5.
     */
    protected int getTopN(final BaseQueryParameter parameter) {
        int topN = 5;
        try {
            String inputTopN = (String) parameter.getExtensionParameter().get(TOP_VALUE_PARA_KEY);
            if (StringUtils.isNumericString(inputTopN)) {
                int inputTopNNum = Integer.parseInt(inputTopN);
                if (inputTopNNum >= 0 && inputTopNNum <= 10) {
                    topN = inputTopNNum;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return topN;
    }

    /**
     * Reflects the governance API-call switch; when it is off, loadData skips the query and
     * returns an empty chart.
     */
    protected boolean checkApiCallEnable() {
        final TopChartData topChartData = new TopChartData();
        if (!GovernConfigs.getApicallEnable()) {
            log.error("Dashborad -->gov.apicall.enable=false");
            return false;
        }
        return true;
    }

    protected TopChartData loadData(String type, final BaseQueryParameter parameter) {
        final TopChartData topData = new TopChartData();
        if (checkApiCallEnable()) {
            int topN = getTopN(parameter);
            List<String> legends = new ArrayList<>();
            // The result holds one block under "count" or "time", whose xAxis array carries the
            // numeric values and whose yAxis array carries the API labels, already sorted from
            // highest to lowest.
            final Map<String, Object> data = APITopNQuery.query(MetricsUtils.parseDate(parameter.getStartTime()), MetricsUtils.parseDate(parameter.getEndTime()), type, topN);
            HashMap<Object, Object> dataSource;
            if (type.equals(APIHotTopNMetricsHandler.TOP_HOT_API_TYPE)) {
                legends.add(getApiCalls());
                dataSource = (HashMap<Object, Object>) data.get("count");
            } else {
                legends.add(getApiRt());
                dataSource = (HashMap<Object, Object>) data.get("time");
            }
            Object[] dataXObject = (Object[]) dataSource.get("xAxis");
            Object[] dataYObject = (Object[]) dataSource.get("yAxis");
            final List<String> xData = new ArrayList<>(16);
            final HashMap<String, List<Object>> yData = new HashMap<>(16);
            final List<Object> yDataList = new ArrayList<>(dataXObject.length);
            // Walks the arrays backwards and swaps the axes, so labels become chart x-data and
            // values become y-data in ascending order: counts 90, 40, 7 come out as 7, 40, 90.
            for (int i = dataXObject.length - 1; i >= 0; i--) {
                String xdata = String.valueOf(dataYObject[i]);
                String ydata = String.valueOf(dataXObject[i]);
                xData.add(xdata);
                yDataList.add(Double.valueOf(ydata));
            }
            yData.put(legends.get(0), yDataList);
            topData.setLegend(legends);
            topData.setxData(xData);
            topData.setyData(yData);
        }
        return topData;
    }

}
