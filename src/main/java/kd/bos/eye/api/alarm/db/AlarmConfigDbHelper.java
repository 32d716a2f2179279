/*
 * Reads and writes alarm policies by turning AlarmInfo objects into table rows and back. The paged
 * list and the count share appendFilter, which must run right after the base SQL and before order
 * by, because it writes the only where clause. Metrics, actions and ext info are stored as JSON
 * text and parsed back in resultToAlarmInfo. saveAlarm looks the id up first and then chooses
 * between insert and update.
 */
package kd.bos.eye.api.alarm.db;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.AlarmExtInfo;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 告警策略(t_monitor_alarm_config)数据库操作
 */
public class AlarmConfigDbHelper extends AlarmBaseDbHelper {

    /**
     * A stored flag reads back as true only when the column text is exactly "1". Any other text,
     * including null, means false.
     */
    private static final String ONE_STR = "1";

    /**
     * Used both for update times sent to the page and for the updateTime filter received from it.
     * The filter text must therefore match this exact pattern, with no fraction.
     */
    private static final DateTimeFormatter FRONT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns one page of policies, newest update first, as string maps. Metrics, actions and
     * extjson are passed through as the raw column text, and a missing update time becomes an
     * empty string.
     */
    public static List<Map<String, String>> findConfigPage(String name, String updateTime, int page, int size) {
        List<Object> queryList = new ArrayList<>(2);
        // The base query carries no where, so appendFilter can add one. The list capacity of 2
        // matches the two possible filter parameters.
        StringBuilder sb = new StringBuilder(buildTopQuerySql(DBFields.AlarmConfig.TABLE_NAME, DBFields.AlarmConfig.getAllFields(), null, page, size));
        appendFilter(sb, queryList, name, updateTime);
        sb.append(" order by ").append(DBFields.AlarmConfig.UPDATETIME_FIELD).append(" desc");
        List<Map<String, String>> resultList = new ArrayList<>(size);
        try {
            for (Result row : query(sb.toString(), queryList)) {
                AlarmInfo alarmInfo = resultToAlarmInfo(row);
                Map<String, String> tempMap = new HashMap<>(16);
                tempMap.put("id", String.valueOf(alarmInfo.getId()));
                tempMap.put("name", alarmInfo.getName());
                tempMap.put("des", alarmInfo.getDes());
                tempMap.put("actionEnabled", String.valueOf(alarmInfo.isActionEnabled()));
                tempMap.put("isAndMetric", String.valueOf(alarmInfo.isAndMetric()));
                tempMap.put("metrics", row.getString(DBFields.AlarmConfig.METRICS_FIELD));
                tempMap.put("actions", row.getString(DBFields.AlarmConfig.ACTIONS_FIELD));
                tempMap.put("extjson", row.getString(DBFields.AlarmConfig.EXTJSON_FIELD));
                tempMap.put("updateUser", alarmInfo.getUpdateUser());
                tempMap.put("updateTime", alarmInfo.getUpdateTime() == null ? "" : FRONT_FORMATTER.format(alarmInfo.getUpdateTime()));
                resultList.add(tempMap);
            }
        } catch (IOException e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
        return resultList;
    }

    /**
     * Applies the same filters as findConfigPage, so the total matches the paged list.
     */
    public static int getConfigTotal(String name, String updateTime) {
        List<Object> queryList = new ArrayList<>(2);
        StringBuilder sb = new StringBuilder(buildTotalSql(DBFields.AlarmConfig.TABLE_NAME, null));
        appendFilter(sb, queryList, name, updateTime);
        // A count query returns a single row, whose total column is read as text and then parsed.
        return Integer.parseInt(query(sb.toString(), queryList).get(0).getString("total"));
    }

    private static void appendFilter(StringBuilder sb, List<Object> queryList, String name, String updateTime) {
        if (StringUtils.isNotEmpty(name)) {
            // A contains search on the name. For example, name "a%b" becomes parameter "%a\%b%".
            // The escape clause that marks the backslash is added only where needContainEscape is
            // true.
            sb.append(" where ").append(DBFields.AlarmConfig.NAME_FIELD).append(" like ? ");
            if (needContainEscape()) {
                sb.append(" escape '\\' ");
            }
            queryList.add("%" + name.replace("%", "\\%") + "%");
        }
        if (StringUtils.isNotEmpty(updateTime)) {
            // An empty queryList means no where has been written yet, so the clause starts with
            // where; otherwise it continues with and.
            sb.append(queryList.isEmpty() ? " where " : " and ").append(DBFields.AlarmConfig.UPDATETIME_FIELD).append(" >=? ");
            // updateTime must match FRONT_FORMATTER exactly, or LocalDateTime.parse throws
            // DateTimeParseException.
            queryList.add(Timestamp.valueOf(LocalDateTime.parse(updateTime, FRONT_FORMATTER)));
        }
    }

    /**
     * Returns true when at least one row was deleted; an id with no row yields false.
     */
    public static boolean delAlarmById(long id) {
        DBRequest dbRequest = new DBRequest();
        String sql = "delete from " + DBFields.AlarmConfig.TABLE_NAME + " where " + DBFields.AlarmConfig.ID_FIELD + "=?";
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(sql, Collections.singletonList(id)));
        return MetadataFactory.getStatement().executeDelete(dbRequest) > 0;
    }

    public static AlarmInfo getAlarmInfoById(long id) throws IOException {
        return getAlarmInfo(DBFields.AlarmConfig.ID_FIELD, id);
    }

    public static AlarmInfo getAlarmInfoByName(String name) throws IOException {
        return getAlarmInfo(DBFields.AlarmConfig.NAME_FIELD, name);
    }

    /**
     * Shared single-row lookup by equality on one field. The first matching row is used, and null
     * is returned when nothing matches.
     */
    private static AlarmInfo getAlarmInfo(String field, Object value) throws IOException {
        String sql = buildQuerySql(DBFields.AlarmConfig.TABLE_NAME, DBFields.AlarmConfig.getAllFields(), new String[]{field});
        List<Result> results = query(sql, Collections.singletonList(value));
        return results.isEmpty() ? null : resultToAlarmInfo(results.get(0));
    }

    /**
     * Loads every policy with no filter or ordering.
     */
    public static List<AlarmInfo> getAlarmInfos() throws IOException {
        String sql = buildQuerySql(DBFields.AlarmConfig.TABLE_NAME, DBFields.AlarmConfig.getAllFields(), null);
        List<AlarmInfo> alarmInfos = new ArrayList<>(16);
        for (Result row : query(sql, Collections.emptyList())) {
            alarmInfos.add(resultToAlarmInfo(row));
        }
        return alarmInfos;
    }

    /**
     * 新增或按id更新告警策略
     */
    public static boolean saveAlarm(AlarmInfo alarmInfo) throws IOException {
        // The nine values follow the column order after the id. The id is then added first for an
        // insert or last for an update.
        List<Object> values = new ArrayList<>(10);
        Collections.addAll(values, alarmInfo.getName(), alarmInfo.getDes(), alarmInfo.isActionEnabled(), alarmInfo.isAndMetric(),
                JSONUtils.toString(alarmInfo.getMetricInfoList()), JSONUtils.toString(alarmInfo.getActionInfoList()),
                alarmInfo.getUpdateUser(), Timestamp.valueOf(alarmInfo.getUpdateTime()), JSONUtils.toString(alarmInfo.getAlarmExtInfo()));
        DBRequest dbRequest = new DBRequest();
        // A lookup by id picks the path, and that lookup and the following write run as separate
        // statements.
        if (getAlarmInfoById(alarmInfo.getId()) == null) {
            values.add(0, alarmInfo.getId());
            // The insert relies on getAllFields matching the table's full column order, with the
            // id first.
            String sql = buildInsertSql(DBFields.AlarmConfig.TABLE_NAME, DBFields.AlarmConfig.getAllFields().length);
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, values));
            return MetadataFactory.getStatement().executeInsert(dbRequest) > 0;
        }
        // The id goes last to fill the "where id=?" placeholder that follows the set list.
        values.add(alarmInfo.getId());
        // The set list from getUpdateFields must follow the same order as the nine values above,
        // or columns receive the wrong data.
        String sql = buildUpdateSql(DBFields.AlarmConfig.TABLE_NAME, DBFields.AlarmConfig.getUpdateFields(DBFields.AlarmConfig.ID_FIELD),
                new String[]{DBFields.AlarmConfig.ID_FIELD});
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, values));
        return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
    }

    /**
     * 告警开关、刷新频率等配置项保存到统一配置
     */
    public static boolean saveKeyValue(String key, String value) {
        // Stores a single key under the alarm config module of the unified configuration and
        // returns whatever updateConfigToDb reports.
        return ConfigDbHelper.updateConfigToDb(new UnifiedConfigManager.ConfigParam(ConfigModule.ALARM_CONFIG.getNumber(), key, value));
    }

    /**
     * Common path for every read; params bind to the ? placeholders in list order.
     */
    private static List<Result> query(String sql, List<?> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        return MetadataFactory.getStatement().executeQuery(dbRequest);
    }

    /**
     * Converts one row. The id text must parse as a long. A JSON column that casts to null leaves
     * that part of the new AlarmInfo as it was after construction.
     */
    private static AlarmInfo resultToAlarmInfo(Result row) throws IOException {
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.setId(Long.parseLong(row.getString(DBFields.AlarmConfig.ID_FIELD)));
        alarmInfo.setName(row.getString(DBFields.AlarmConfig.NAME_FIELD));
        alarmInfo.setDes(row.getString(DBFields.AlarmConfig.DES_FIELD));
        alarmInfo.setActionEnabled(ONE_STR.equals(row.getString(DBFields.AlarmConfig.ENABLEACTION_FIELD)));
        alarmInfo.setAndMetric(ONE_STR.equals(row.getString(DBFields.AlarmConfig.ISADDMETRICS_FIELD)));
        List<MetricInfo> metricInfos = JSONUtils.cast(row.getString(DBFields.AlarmConfig.METRICS_FIELD), List.class, MetricInfo.class);
        if (metricInfos != null) {
            alarmInfo.addMetricInfoList(metricInfos);
        }
        List<ActionInfo> actionInfos = JSONUtils.cast(row.getString(DBFields.AlarmConfig.ACTIONS_FIELD), List.class, ActionInfo.class);
        if (actionInfos != null) {
            alarmInfo.addActionInfoList(actionInfos);
        }
        AlarmExtInfo extInfo = JSONUtils.cast(row.getString(DBFields.AlarmConfig.EXTJSON_FIELD), AlarmExtInfo.class);
        if (extInfo != null) {
            alarmInfo.setAlarmExtInfo(extInfo);
        }
        alarmInfo.setUpdateUser(row.getString(DBFields.AlarmConfig.UPDATEUSER_FIELD));
        // Update time goes through parseStrToLDT, so an empty column gives null, which
        // findConfigPage renders as an empty string.
        alarmInfo.setUpdateTime(parseStrToLDT(row.getString(DBFields.AlarmConfig.UPDATETIME_FIELD)));
        return alarmInfo;
    }
}
