/*
 * Counts online sessions in the current environment and renders them as a three-column HTML table
 * of total, web and mobile counts. query reads per-account web and mobile counters from a shared
 * distributed cache for every account from AccountUtils, sums them, and fills the placeholders of
 * the table built by getOnlineTemplate. The result goes into a TextChartData with an empty unit.
 */
package kd.bos.eye.api.dashboard.metrics.query.sessions;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.eye.util.StringFormatUtils;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * 在线会话数
 */
public class OnlineSessionMetricsHandler implements IMetricsData {
    /**
     * Cache keys are these prefixes followed by "_" and an account id; only the web and mobile
     * keys are read here, and the total is their sum.
     */
    public static final String ONLINE_NUM_ANY = "svc:login:onlineUserNum:any";
    public static final String ONLINE_NUM_WEB = "svc:login:onlineUserNum:web";
    public static final String ONLINE_NUM_MOBILE = "svc:login:onlineUserNum:mobile";
    private static final String ONLINE_TEMPLATE = "<table style='width:100%;text-align: center;font-size:18px'>" +
            "<tr><th style='text-align: center'>@%0%</th><th style='text-align: center'>WEB</th><th style='text-align: center'>Mobile</th></tr>" +
            "<tr style='font-size:fontSizeValue'>" +
            "<td style='color:green;font-weight:bold'>totalCount</td>" +
            "<td style='color:green;font-weight:bold'>webCount</td>" +
            "<td style='color:green;font-weight:bold'>mobileCount</td>" +
            "</tr></table>";
    private static final String ONLINE_METRICS_PRE = "kd.metrics.onlineSession.";
    /**
     * Shared distributed cache region from which the per-account counters are read.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
    
    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        new IMetricsEsDaoImpl();
        MetricsCondition condition = new MetricsCondition();
        condition.setRealDelayTime(60);
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        int totalSession = 0;
        int webSession = 0;
        int mobileSession = 0;
        for (Account account : accounts) {
            Object web = CACHE.get(ONLINE_NUM_WEB + "_" + account.getAccountId());
            // Missing counters and the literal string "null" are skipped; any other non-numeric
            // value makes Integer.parseInt throw out of query, since nothing here catches it.
            if (web != null && !"null".equals(web)) {
                webSession += Integer.parseInt(String.valueOf(web));
            }
            Object mobile = CACHE.get(ONLINE_NUM_MOBILE + "_" + account.getAccountId());
            if (mobile != null && !"null".equals(mobile)) {
                mobileSession += Integer.parseInt(String.valueOf(mobile));
            }
        }
        // E.g. 12 web and 3 mobile sessions over all accounts give a total of 15.
        totalSession = webSession + mobileSession;

        String fontSize = "25px";
        //模板解析
        String dataText = getOnlineTemplate().replaceAll("totalCount", String.valueOf(totalSession))
                .replaceAll("webCount", String.valueOf(webSession))
                .replaceAll("mobileCount", String.valueOf(mobileSession))
                .replaceAll("fontSizeValue", fontSize);

        textChartData.setText(dataText);
        textChartData.setUnit("");
        return textChartData;
    }

    /**
     * Passes the localized "Total" label to StringFormatUtils.format as its single argument,
     * alongside the table markup with its @%0% header slot; the count placeholders are left for
     * query to fill.
     */
    private static String getOnlineTemplate() {
        return StringFormatUtils.format("<table style='width:100%;text-align: center;font-size:18px'>" +
                "<tr><th style='text-align: center'>@%0%</th><th style='text-align: center'>WEB</th><th style='text-align: center'>Mobile</th></tr>" +
                "<tr style='font-size:fontSizeValue'>" +
                "<td style='color:green;font-weight:bold'>totalCount</td>" +
                "<td style='color:green;font-weight:bold'>webCount</td>" +
                "<td style='color:green;font-weight:bold'>mobileCount</td>" +
                "</tr></table>", LangRes.get("OnlineSessionMetricsHandler_0","Total"));
    }
}
