/*
 * Reads and writes alarm records in the T_MONITOR_ALARM_RECORD table through the metadata
 * statement API, using SQL from the inherited builders and column names from DBFields. Paged
 * listing and counting apply the same filters (state, a name substring and a minimum start time),
 * so a page and its total agree. Incoming alarm reports go through saveAlarmRecord. It resolves
 * the alarm config and the instance, finds or creates the record for that instance, config and
 * metric, updates its counters and timestamps, and hands it to saveRecord, an insert-or-update
 * keyed on the record id.
 */
package kd.bos.eye.api.alarm.db;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * All members are static, and the class holds no state beyond its constants.
 */
public class AlarmRecordDbHelper extends AlarmBaseDbHelper {

    private static final String ONE_STR = "1";

    /**
     * Parses the alarmTime filter, which must be in yyyy-MM-dd HH:mm:ss form; any other form makes
     * LocalDateTime.parse throw.
     */
    private static final DateTimeFormatter FRONT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns one page of records, newest start time first, with each row flattened into a map
     * whose keys are the names callers read, such as id, appName and startTimeString. Empty filter
     * arguments are left out of the query. Database errors are wrapped in a KDException with
     * paramError. A malformed alarmTime is parsed before the try block, so it surfaces as a
     * DateTimeParseException instead.
     */
    public static List<Map<String, String>> findRecordPage(String alarmConfigName, String state, String alarmTime, int page, int size) {
        List<Map<String, String>> resultList = null;
        List<Object> queryList = new ArrayList<>(10);
        String[] filterFields = null;
        // State is the only filter handed to the SQL builder, so its value must be the first bind
        // parameter.
        if (StringUtils.isNotEmpty(state)) {
            filterFields = new String[]{DBFields.AlarmRecord.STATE_FIELD};
            queryList.add(state);
        }
        StringBuilder sb = new StringBuilder();
        String selectSql = buildTopQuerySql(DBFields.AlarmRecord.TABLE_NAME, DBFields.AlarmRecord.getAllFields(), filterFields, page, size);
        sb.append(selectSql);

        // An empty queryList means no state filter was given and the base query has no where
        // clause yet; otherwise the condition is joined with and. The same test works for
        // alarmTime because each filter added so far has also added exactly one parameter.
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append(DBFields.AlarmRecord.ALARMNAME_FIELD).append(" like ? ");
            // The escape clause is added only when the inherited needContainEscape asks for it;
            // the backslash inserted below is what marks a literal percent sign.
            if (needContainEscape()) {
                sb.append(" escape '\\' ");
            }
            // Example: a name of cpu%high becomes the pattern %cpu\%high%, which matches that text
            // anywhere in the alarm name.
            alarmConfigName = alarmConfigName.replace("%", "\\%");
            queryList.add("%" + alarmConfigName + "%");
        }
        if (StringUtils.isNotEmpty(alarmTime)) {
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append(DBFields.AlarmRecord.STARTTIME_FIELD).append(" >=? ");
            queryList.add(Timestamp.valueOf(LocalDateTime.parse(alarmTime, FRONT_FORMATTER)));
        }
        // Sorting is appended last so that it follows every where condition.
        sb.append(" order by ").append(DBFields.AlarmRecord.STARTTIME_FIELD).append(" desc");
        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            resultList = new ArrayList<>(retunList.size());
            for (Result row : retunList) {
                Map<String, String> tempMap = new HashMap<>();
                tempMap.put("id", row.getString(DBFields.AlarmRecord.ID_FIELD));
                tempMap.put("appName", row.getString(DBFields.AlarmRecord.APPNAME_FIELD));
                tempMap.put("ip", row.getString(DBFields.AlarmRecord.IP_FIELD));
                tempMap.put("alarmName", row.getString(DBFields.AlarmRecord.ALARMNAME_FIELD));
                tempMap.put("metricName", row.getString(DBFields.AlarmRecord.METRICNAME_FIELD));
                tempMap.put("state", row.getString(DBFields.AlarmRecord.STATE_FIELD));
                tempMap.put("alarmMsg", row.getString(DBFields.AlarmRecord.ALARMMSG_FIELD));
                // Time columns pass through dateTimeFormat, so an empty restore time shows as an
                // empty string instead of failing to parse.
                tempMap.put("startTimeString", dateTimeFormat(row.getString(DBFields.AlarmRecord.STARTTIME_FIELD)));
                tempMap.put("lastTimeString", dateTimeFormat(row.getString(DBFields.AlarmRecord.LASTTIME_FIELD)));
                tempMap.put("restoreTimeString", dateTimeFormat(row.getString(DBFields.AlarmRecord.RESTORETIME_FIELD)));
                tempMap.put("alarmId", row.getString(DBFields.AlarmRecord.ALARMID_FIELD));
                tempMap.put("totalNumber", row.getString(DBFields.AlarmRecord.TOTALNUMBER_FIELD));
                tempMap.put("duration", row.getString(DBFields.AlarmRecord.DURATION_FIELD));
                tempMap.put("level", row.getString(DBFields.AlarmRecord.LEVEL_FIELD));

                resultList.add(tempMap);
            }
            return resultList;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
    }

    /**
     * Parses the stored text with the yyyy-MM-dd HH:mm:ss pattern and formats it back with the
     * same pattern; empty input returns an empty string without parsing.
     */
    private static String dateTimeFormat(String dateTimeString) {
        if (StringUtils.isEmpty(dateTimeString)) {
            return "";
        }
        return DateUtils.formatDate(DateUtils.parseDateTime(dateTimeString, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Counts the records that match the same filters as findRecordPage, built the same way and in
     * the same parameter order, but without sorting. The count is read from a column named total
     * in the first row, so the SQL from buildTotalSql has to expose it under that name.
     */
    public static int getRecordTotal(String alarmConfigName, String state, String alarmTime) {
        List<Object> queryList = new ArrayList<>(10);
        String[] filterFields = null;
        if (StringUtils.isNotEmpty(state)) {
            filterFields = new String[]{DBFields.AlarmRecord.STATE_FIELD};
            queryList.add(state);
        }
        StringBuilder sb = new StringBuilder();
        String selectSql = buildTotalSql(DBFields.AlarmRecord.TABLE_NAME, filterFields);
        sb.append(selectSql);

        if (StringUtils.isNotEmpty(alarmConfigName)) {
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append(DBFields.AlarmRecord.ALARMNAME_FIELD).append(" like ? ");
            if (needContainEscape()) {
                sb.append(" escape '\\' ");
            }
            alarmConfigName = alarmConfigName.replace("%", "\\%");
            queryList.add("%" + alarmConfigName + "%");
        }
        if (StringUtils.isNotEmpty(alarmTime)) {
            if (queryList.size() == 0) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append(DBFields.AlarmRecord.STARTTIME_FIELD).append(" >=? ");
            queryList.add(Timestamp.valueOf(LocalDateTime.parse(alarmTime, FRONT_FORMATTER)));
        }
        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            return Integer.parseInt(retunList.get(0).getString("total"));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
    }

    /**
     * Looks up a record by primary key and returns it, or null when no row has that id.
     */
    public static RecordInfo getRecordInfo(long id) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, id);
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql(DBFields.AlarmRecord.TABLE_NAME, DBFields.AlarmRecord.getAllFields(),
                new String[]{DBFields.AlarmRecord.ID_FIELD});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            return resultToRecordInfo(results.get(0));
        }
        return null;
    }

    /**
     * Returns the first row that matches the instance address, alarm name and metric name, or null
     * if none match; no sort is applied, so which row comes first among several matches is not
     * fixed.
     */
    public static RecordInfo getRecordInfo(String ip, String alarmName, String metricName) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, ip, alarmName, metricName);
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql(DBFields.AlarmRecord.TABLE_NAME, DBFields.AlarmRecord.getAllFields(),
                new String[]{DBFields.AlarmRecord.IP_FIELD, DBFields.AlarmRecord.ALARMNAME_FIELD, DBFields.AlarmRecord.METRICNAME_FIELD});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            return resultToRecordInfo(results.get(0));
        }
        return null;
    }

    /**
     * Same lookup, but keyed on the alarm config id instead of its name; saveAlarmRecord uses this
     * form and passes the resolved instance id as ip.
     */
    public static RecordInfo getRecordInfo(String ip, long alarmID, String metricName) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, ip, alarmID, metricName);
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql(DBFields.AlarmRecord.TABLE_NAME, DBFields.AlarmRecord.getAllFields(),
                new String[]{DBFields.AlarmRecord.IP_FIELD, DBFields.AlarmRecord.ALARMID_FIELD, DBFields.AlarmRecord.METRICNAME_FIELD});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            return resultToRecordInfo(results.get(0));
        }
        return null;
    }

    /**
     * Maps one row to a RecordInfo. The id, alarm id, total number and duration columns are parsed
     * as numbers, so a null or non-numeric value in any of them throws NumberFormatException.
     * Restore time and ext JSON are set only when non-empty; otherwise they keep the RecordInfo
     * defaults.
     */
    public static RecordInfo resultToRecordInfo(Result result) throws IOException {
        RecordInfo recordInfo = new RecordInfo();
        recordInfo.setId(Long.parseLong(result.getString(DBFields.AlarmRecord.ID_FIELD)));
        recordInfo.setAppName(result.getString(DBFields.AlarmRecord.APPNAME_FIELD));
        recordInfo.setIp(result.getString(DBFields.AlarmRecord.IP_FIELD));
        recordInfo.setAlarmId(Long.parseLong(result.getString(DBFields.AlarmRecord.ALARMID_FIELD)));
        recordInfo.setAlarmName(result.getString(DBFields.AlarmRecord.ALARMNAME_FIELD));
        recordInfo.setLevel(result.getString(DBFields.AlarmRecord.LEVEL_FIELD));
        recordInfo.setMetricName(result.getString(DBFields.AlarmRecord.METRICNAME_FIELD));
        recordInfo.setAlarmMsg(result.getString(DBFields.AlarmRecord.ALARMMSG_FIELD));
        recordInfo.setState(RecordState.getValueOf(result.getString(DBFields.AlarmRecord.STATE_FIELD)));
        recordInfo.setStartTime(parseStrToLDT(result.getString(DBFields.AlarmRecord.STARTTIME_FIELD)));
        recordInfo.setLastTime(parseStrToLDT(result.getString(DBFields.AlarmRecord.LASTTIME_FIELD)));

        String restoreTime = result.getString(DBFields.AlarmRecord.RESTORETIME_FIELD);
        if (StringUtils.isNotEmpty(restoreTime)) {
            recordInfo.setRestoreTime(parseStrToLDT(restoreTime));
        }
        recordInfo.setTotalNumber(Integer.parseInt(result.getString(DBFields.AlarmRecord.TOTALNUMBER_FIELD)));
        recordInfo.setDuration(Integer.parseInt(result.getString(DBFields.AlarmRecord.DURATION_FIELD)));
        String extJson = result.getString(DBFields.AlarmRecord.EXTJSON_FIELD);
        if (StringUtils.isNotEmpty(extJson)) {
            recordInfo.setRecordExtInfo(JSONUtils.cast(extJson, RecordInfo.RecordExtInfo.class));
        }
        return recordInfo;
    }

    /**
     * Inserts the record when no row has its id yet; otherwise updates every column of that row
     * except the id. The existence check is a separate query made before the write. State is
     * stored through getDesc, so getState must not be null.
     */
    public static void saveRecord(RecordInfo recordInfo) throws IOException {
        DBRequest dbRequest = new DBRequest();
        long id = recordInfo.getId();
        if (getRecordInfo(id) == null) {
            List<Object> insertList = new ArrayList<>(10);
            // Values follow the order of AlarmRecord.getAllFields exactly, because the insert SQL
            // binds them by position; a new column must go in both places at the same index.
            Collections.addAll(insertList, recordInfo.getId(), recordInfo.getAppName(), recordInfo.getIp(),
                    recordInfo.getAlarmId(), recordInfo.getAlarmName(), recordInfo.getLevel(),
                    recordInfo.getMetricName(), recordInfo.getState().getDesc(), recordInfo.getAlarmMsg(),
                    recordInfo.getStartTime(), recordInfo.getLastTime(), recordInfo.getTotalNumber(),
                    recordInfo.getDuration(), recordInfo.getRestoreTime(), JSONUtils.toString(recordInfo.getRecordExtInfo()));
            String insertSql = buildInsertSql(DBFields.AlarmRecord.TABLE_NAME, DBFields.AlarmRecord.getAllFields().length);
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            MetadataFactory.getStatement().executeInsert(dbRequest);
        } else {
            String updateSql = buildUpdateSql(DBFields.AlarmRecord.TABLE_NAME,
                    DBFields.AlarmRecord.getUpdateFields(DBFields.AlarmRecord.ID_FIELD), new String[]{DBFields.AlarmRecord.ID_FIELD});
            List<Object> updateList = new ArrayList<>(10);
            // Same order as the insert, minus the leading id, which goes last so it binds the
            // where condition on fid.
            Collections.addAll(updateList, recordInfo.getAppName(), recordInfo.getIp(),
                    recordInfo.getAlarmId(), recordInfo.getAlarmName(), recordInfo.getLevel(),
                    recordInfo.getMetricName(), recordInfo.getState().getDesc(), recordInfo.getAlarmMsg(),
                    recordInfo.getStartTime(), recordInfo.getLastTime(), recordInfo.getTotalNumber(),
                    recordInfo.getDuration(), recordInfo.getRestoreTime(),
                    JSONUtils.toString(recordInfo.getRecordExtInfo()), recordInfo.getId());
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
        }
    }

    /**
     * Records one alarm report. The state must be known to RecordState and the alarm name must
     * exist as a config; otherwise a KDException is thrown before anything is written. A non-OK
     * report after an OK or RESTART state opens a new episode. A repeated non-OK report extends
     * the current episode, and an OK report closes it by setting the restore time.
     */
    public static void saveAlarmRecord(String ip, String alarmName, String metricName, String state, String alarmMsg) throws IOException {
        RecordState recordState = RecordState.getValueOf(state);
        if (recordState == null) {
            throw new KDException(BosErrorCode.bOS, "unsupported RecordState:" + state);
        }
        AlarmInfo alarmInfo = AlarmConfigDbHelper.getAlarmInfoByName(alarmName);
        if (alarmInfo == null) {
            throw new KDException(BosErrorCode.bOS, "alarmName not exist in t_monitor_alarm_config,alarmName=:" + alarmName);
        }
        // Falls back to the raw ip when no registered service has that address; otherwise the
        // instance id of the first matching service is stored in the ip column and used for the
        // lookup.
        String instanceId = ip;
        List<ServiceInfo> allNodeInfo = ServiceInfoFactory.get().getServiceList();
        for (ServiceInfo tempServiceInfo : allNodeInfo) {
            if (ip.equals(tempServiceInfo.getIp())) {
                instanceId = tempServiceInfo.getInstanceId();
                break;
            }
        }
        //根据实例id、告警配置id、指标名查询告警记录
        RecordInfo recordInfo = getRecordInfo(instanceId, alarmInfo.getId(), metricName);
        LocalDateTime now = LocalDateTime.now();
        // A new record starts with count 1 and zero duration whatever the reported state, and it
        // gets no restore time even when that state is OK.
        if (recordInfo == null) {
            recordInfo = new RecordInfo();
            recordInfo.setId(ID.genLongId());
            recordInfo.setStartTime(now);
            recordInfo.setDuration(0);
            recordInfo.setTotalNumber(1);
            recordInfo.setLastTime(now);
        } else {
            // On recovery, duration is the whole seconds from start to now; for example, a start
            // 330 seconds ago gives 330. Both lastTime and totalNumber are left unchanged.
            if (recordState == RecordState.OK) {
                recordInfo.setRestoreTime(now);
                recordInfo.setDuration((int) Duration.between(recordInfo.getStartTime(), now).getSeconds());
            } else {
                // After a recovery or restart, the old counters are reset and the restore time is
                // cleared so the new episode does not inherit them.
                if (recordInfo.getState() == RecordState.OK || recordInfo.getState() == RecordState.RESTART) {
                    recordInfo.setStartTime(now);
                    recordInfo.setDuration(0);
                    recordInfo.setTotalNumber(1);
                    recordInfo.setRestoreTime(null);
                } else {
                    // Example: a record at count 4 that started 90 seconds ago becomes count 5
                    // with duration 90.
                    recordInfo.setTotalNumber(recordInfo.getTotalNumber() + 1);
                    recordInfo.setDuration((int) Duration.between(recordInfo.getStartTime(), now).getSeconds());
                }
                recordInfo.setLastTime(now);
            }
        }
        // The level comes from the first metric in the config whose name matches; if none matches,
        // the record keeps its previous level, which is null for a new record.
        for (MetricInfo metricInfo : alarmInfo.getMetricInfoList()) {
            if (metricName.equals(metricInfo.getMetricName())) {
                recordInfo.setLevel(metricInfo.getLevel());
                break;
            }
        }

        // These fields are overwritten on every report, so the stored app name is that of the node
        // running this code.
        recordInfo.setAppName(Instance.getAppName());
        recordInfo.setIp(instanceId);
        recordInfo.setAlarmId(alarmInfo.getId());
        recordInfo.setAlarmName(alarmName);
        recordInfo.setMetricName(metricName);
        recordInfo.setState(recordState);
        recordInfo.setAlarmMsg(alarmMsg);

        saveRecord(recordInfo);
    }

    /**
     * Returns all records in the given state, or null rather than an empty list when there are
     * none, so callers must check for null.
     */
    public static List<RecordInfo> findRecordInfosByState(String state) throws IOException {
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, state);
        DBRequest dbRequest = new DBRequest();
        String querySql = buildQuerySql(DBFields.AlarmRecord.TABLE_NAME, DBFields.AlarmRecord.getAllFields(),
                new String[]{DBFields.AlarmRecord.STATE_FIELD});
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        if (!results.isEmpty()) {
            List<RecordInfo> recordInfos = new ArrayList<>(8);
            for (Result result : results) {
                recordInfos.add(resultToRecordInfo(result));
            }
            return recordInfos;
        }
        return null;
    }
}
