/*
 * Builds an HTML table summarising today's distributed-transaction counts for a dashboard text
 * chart. `query` fills a `ReporterSearchParam` with the "realTime" reporter type and a date range
 * running from today's date to tomorrow's. It passes that to `OverViewDao`, then swaps the
 * placeholder words in the localized table template for the counts in the returned `OverViewInfo`.
 * Any failure is logged, and the chart comes back with an empty unit and no text.
 */
package kd.bos.eye.api.dashboard.metrics.query.dtx;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dtx.dao.reporter.realtime.OverViewDao;
import kd.bos.eye.api.dtx.entity.reporter.OverViewInfo;
import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.eye.util.StringFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * @Description 分布式事务
 */
public class DTXMetricsHandler implements IMetricsData {


    /**
     * Sent as the reporter type, so the DAO reads the real-time overview rather than another
     * report kind.
     */
    private static final String TYPE_KEY = "realTime";
    private static final Log log = LogFactory.getLog(DTXMetricsHandler.class);

    /**
     * 时间格式化
     */
   private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * html模板
     */
    private static String getDtxTemplate() {
        // Labels come from the language resources, with the English text as the fallback. The
        // seven labels are passed to the formatter in the same order as the @%0%..@%6% markers in
        // the table.
        String msg0 = LangRes.get("DTXMetricsHandler_0", "Total:");
        String msg1 = LangRes.get("DTXMetricsHandler_1", "Success:");
        String msg2 = LangRes.get("DTXMetricsHandler_2", "Failure:");
        String msg3 = LangRes.get("DTXMetricsHandler_3", "Rollback:");
        String msg4 = LangRes.get("DTXMetricsHandler_4", "Unresolved:");
        String msg5 = LangRes.get("DTXMetricsHandler_5", "Automatic Repair:");
        String msg6 = LangRes.get("DTXMetricsHandler_6", "Manual Repair:");
        // Words such as total_count stay in the formatted HTML as literal text and are replaced
        // later in `query`. Renaming one here without also renaming it there would leave the raw
        // word on screen.
        return StringFormatUtils.format("<table border='1' style='width:100%;text-align:left;font-size:15px;border-color: #6fb0f347;border-collapse: collapse;'>" +
                "<tbody style=''><tr>" +
                "<td style='width:12%'>@%0%</td><td colspan='3'  style='font-size: 20px;font-weight: 400;color: #409eff;'>total_count</td></tr>" +
                "<tr><td  style='width:12%'>@%1%</td><td  style='width:25%;font-size: 20px;font-weight: 400;color: #67C23D;' >success_count</td>" +
                "<td  style='width:12%'>@%2%</td><td  style='width:38%;font-size: 20px;font-weight: 400;color:red;'>failure_count</td></tr>" +
                "<tr><td style=''>@%3%</td><td style='font-size: 20px;font-weight: 400;color: #f56c6c;'>revoke_count</td>" +
                "<td>@%4%</td><td style='font-size: 20px;font-weight: 400;color: #d8f110;'>toRepair_count</td></tr>" +
                "<tr><td>@%5%</td><td style='font-size: 20px;font-weight: 400;color: #f9b946;'>autRepair_count</td>" +
                "<td>@%6%</td><td style='font-size: 20px;font-weight: 400;color: #f9b946;'>manualRepair_count</td></tr></tbody></table>",
                msg0, msg1, msg2,msg3,msg4,msg5,msg6);
    }

    /*
     * html模板
     * */
    private static final String DTX_TEMPLATE = "<table border='1' style='width:100%;text-align:left;font-size:15px;border-color: #6fb0f347;border-collapse: collapse;'>" +
            "<tbody style=''><tr>" +
            "<td style='width:12%'>@%0%</td><td colspan='3'  style='font-size: 20px;font-weight: 400;color: #409eff;'>total_count</td></tr>" +
            "<tr><td  style='width:12%'>@%1%</td><td  style='width:25%;font-size: 20px;font-weight: 400;color: #67C23D;' >success_count</td>" +
            "<td  style='width:12%'>@%2%</td><td  style='width:38%;font-size: 20px;font-weight: 400;color:red;'>failure_count</td></tr>" +
            "<tr><td style=''>@%3%</td><td style='font-size: 20px;font-weight: 400;color: #f56c6c;'>revoke_count</td>" +
            "<td>@%4%</td><td style='font-size: 20px;font-weight: 400;color: #d8f110;'>toRepair_count</td></tr>" +
            "<tr><td>@%5%</td><td style='font-size: 20px;font-weight: 400;color: #f9b946;'>autRepair_count</td>" +
            "<td>@%6%</td><td style='font-size: 20px;font-weight: 400;color: #f9b946;'>manualRepair_count</td></tr></tbody></table>";

    /**
     * Opens a new DAO and builds a new search on every call, so no query state is kept between
     * calls.
     */
    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        // Set before the DAO call, so a failed lookup still returns a chart with an empty unit.
        textChartData.setUnit("");
        OverViewDao overViewDao = new OverViewDao();
        try {
            ReporterSearchParam reporterSearchParam = new ReporterSearchParam();
            reporterSearchParam.setReporterType(TYPE_KEY);
            // 时间条
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
            Date starDate = c.getTime();
            String start = formatter.format(starDate);
            c.add(Calendar.DAY_OF_MONTH, 1);
            Date endDate = c.getTime();
            String end = formatter.format(endDate);
            String[] range = {start, end};
            reporterSearchParam.setDateRange(range);
            // The remaining fields are set to empty strings instead of being left unset.
            reporterSearchParam.setType(1);
            reporterSearchParam.setAccountId("");
            reporterSearchParam.setSceneId("");
            reporterSearchParam.setTenantId("");
            reporterSearchParam.setDataType("");
            reporterSearchParam.setAccountId("");
            reporterSearchParam.setXid("");
            // If the DAO returns null or throws, the next statement fails inside the try block,
            // and the chart is returned without text.
            OverViewInfo info = overViewDao.getOverViewInfo(reporterSearchParam);
            // 写入html的参数
            StringBuilder builder = new StringBuilder();
            // Each `replaceAll` swaps one placeholder word for a count. The failure cell takes
            // `getException`, and the unresolved cell takes `getNotRepair`. The placeholders have
            // no regex metacharacters, and the counts are plain numbers, so the regex replacement
            // inserts them as written.
            String infoText = getDtxTemplate().replaceAll("total_count", String.valueOf(info.getTotal()))
                    .replaceAll("success_count", String.valueOf(info.getSuccess()))
                    .replaceAll("failure_count", String.valueOf(info.getException()))
                    .replaceAll("revoke_count", String.valueOf(info.getRollback()))
                    .replaceAll("toRepair_count", String.valueOf(info.getNotRepair()))
                    .replaceAll("autRepair_count",  String.valueOf(info.getAutoRepair()))
                    .replaceAll("manualRepair_count", String.valueOf(info.getManualRepair()));
            textChartData.setText(infoText);
            textChartData.setUnit("");
        } catch (Exception e) {
            // The exception is only logged, and the caller gets a chart with no text.
            log.error(e);
        }
        return textChartData;
    }
}
