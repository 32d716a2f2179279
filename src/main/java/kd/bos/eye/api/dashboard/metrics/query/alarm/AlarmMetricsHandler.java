/*
 * Renders a dashboard text chart that counts the alarm records currently in ALARM state,
 * optionally narrowed by app name and instance id taken from the query's extension parameters. It
 * queries the alarm table through the metadata statement, tallies the rows in total and per level,
 * and substitutes the four counts into a localized HTML table. A failed query is logged, and the
 * table then shows the counts reached so far, or zero if none were reached.
 */
package kd.bos.eye.api.dashboard.metrics.query.alarm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.alarm.config.metric.AlarmLevel;
import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

public class AlarmMetricsHandler implements IMetricsData {

    private final static Log log = LogFactory.getLog(AlarmMetricsHandler.class);

    private static final String ALARM_TABLE = "t_monitor_alarm_record";
    private static final String RESTORE_STATUS = "OK";
    private static final String ALARM_STATUS = "ALARM";
    /**
     * Each of these four constants is a placeholder in the HTML template, and the three level
     * constants are also the flevel values being counted.
     */
    private static final String TOTAL_COUNT = "total";

    private static final String LOW_LEVEL = "LOW";
    private static final String SERIOUS_LEVEL = "SERIOUS";
    private static final String DISASTER_LEVEL = "DISASTER";

    /**
     * The column headers are localized, but the value cells hold the raw placeholder words total,
     * DISASTER, SERIOUS and LOW, which query replaces with counts.
     */
    private static String getLocalALARM_TEMPLATE() {
        return "<table style='width:100%;text-align: center;font-size:15px'><tr><th>" +
                LangRes.get("AlarmMetricsHandler_0", "Total") +
                "</th><th>" +
                LangRes.get("AlarmMetricsHandler_1", "Fatal") +
                "</th><th>" +
                LangRes.get("AlarmMetricsHandler_2", "Critical") +
                "</th><th>" +
                LangRes.get("AlarmMetricsHandler_3", "General") +
                "</th></tr><tr style='font-size:45px'><td style='color:#f13405;font-weight: bold'>"+TOTAL_COUNT+"</td><td style='color:#d60606;font-weight: bold'>"+DISASTER_LEVEL+"</td><td style='color:#ff6c40;font-weight: bold'>"+SERIOUS_LEVEL+"</td><td style='color:#ff9900;font-weight: bold'>"+LOW_LEVEL+"</td></tr></table>";
    }

    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        String text = "";
        int low_level_count = 0;
        int serious_level_count = 0;
        int disaster_level_count = 0;
        AlarmLevel.DISASTER.getCode();
        int alarmItems = 0;

        TextChartData textChartData = new TextChartData();
        /**
         *  get alarm records from db whose alarm status = ALARM;
         **/
        StringBuilder sql = new StringBuilder("select  fid,flevel from ");
        // The state filter is fixed in the SQL text; only the optional filters below use bound
        // parameters, added to queryList in the same order as their placeholders.
        sql.append(ALARM_TABLE).append(" where ").append("FSTATE = '").append(ALARM_STATUS).append("'");

        //get parameter from param, passed to the query as bound values
        List<String> queryList = new ArrayList<>(10);
        String appName = (String)parameter.getExtensionParameter().get("appName");
        if (StringUtils.isNotEmpty(appName)){
            sql.append(" and fappname = ?");
            queryList.add(appName);
        }
        String instanceId = (String) parameter.getExtensionParameter().get("instanceId");
        if (StringUtils.isNotEmpty(instanceId)){
            // The instance id is compared against the fip column.
            sql.append(" and fip = ?");
            queryList.add(instanceId);
        }

        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql.toString(), queryList));
            // The total is taken from the row count before the loop, so it includes rows of every
            // level.
            List<Result> returnList = MetadataFactory.getStatement().executeQuery(dbRequest);
            //statistics total count for all level
            alarmItems = returnList.size();
            //statistics count for each level
            for (Result result : returnList) {
                // Rows whose level is not LOW, SERIOUS or DISASTER count only toward the total;
                // e.g. levels LOW, LOW, DISASTER and INFO give total 4, disaster 1, serious 0 and
                // low 2. A null level makes the switch throw, and the catch below absorbs it.
                String flevel = result.getString("flevel");
                switch (flevel) {
                    case LOW_LEVEL:
                        low_level_count++;
                        break;
                    case SERIOUS_LEVEL:
                        serious_level_count++;
                        break;
                    case DISASTER_LEVEL:
                        disaster_level_count++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            log.error("Alarm query error={}", e.getMessage());
        }

        //replace text with es monitor template(html)
        String chartText = getLocalALARM_TEMPLATE()
                .replaceAll(TOTAL_COUNT,String.valueOf(alarmItems))
                .replaceAll(DISASTER_LEVEL,String.valueOf(disaster_level_count))
                .replaceAll(SERIOUS_LEVEL,String.valueOf(serious_level_count))
                .replaceAll(LOW_LEVEL,String.valueOf(low_level_count));
        // The replacements above use regular expressions and replace every occurrence, so no
        // header or style text in the template may contain those placeholder words. total is
        // replaced first, and the digits inserted cannot match any later placeholder.
        textChartData.setText(chartText);
        // The chart carries no unit, since the text already holds plain counts.
        textChartData.setUnit("");
        return textChartData;
    }
}
