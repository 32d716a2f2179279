/*
 * Stores and reads log rule rows in T_MONITOR_LOG_RULE_CONFIG. Reads are limited to the current
 * cluster name, and inserts record it. Writes go through updateLogRule: it first derives the
 * execute status from the enabled flag and the effective window, then runs the insert, update or
 * delete that creatDBRequest builds for the request type. Both read methods share one dynamic
 * query builder, getRuleByMultiParam. Its rows become either LogRuleVo objects taken from the
 * stored JSON or LogRuleParamVo objects carrying the table columns. updateExecuteStatus
 * recalculates the status of enabled rules that are not yet expired and writes back only the ones
 * that changed.
 */
package kd.bos.eye.api.log.ruleconfig;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.Statement;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @Description: 日志规则数据库操作类
 */
public class LogRuleConfigDbHelper {
    private static final Log logger = LogFactory.getLog(LogRuleConfigDbHelper.class);
    /**
     * Holds the column list, FROM and cluster filter without a leading SELECT, so the paged query
     * can put its own "select top" prefix in front. The cluster name is therefore always the first
     * bound value. The update time comes back as text through TO_CHAR. FCREATETIME is used for
     * filtering and ordering but is not selected.
     */
    private static final String PAGE_QUERY_SQL_SECTION = " FID,FCLUSTERNAME,FRULENAME,FRULEVALUE,FENABLESTATUS,FEXECUTESTATUS,"
            + "FUPDATEUSER,TO_CHAR(fupdatetime,'YYYY-MM-DD HH24:MI:SS') as fupdatetime FROM T_MONITOR_LOG_RULE_CONFIG WHERE FCLUSTERNAME = ?";

    /**
     * Unpaged form of the same query, used when page or size is not positive.
     */
    private static final String QUERY_SQL =
            "SELECT " + PAGE_QUERY_SQL_SECTION;

    /**
     * Returns true when the database reports at least one affected row. Request type 1 inserts, 2
     * updates and 3 deletes; any other type returns false without executing a statement. The
     * execute status is recalculated before the request is built, so the stored status matches the
     * enabled flag and the effective window at write time. For a rule that is not disabled, a date
     * or duration that cannot be parsed throws out of this method to the caller.
     */
    public static boolean updateLogRule(LogRuleParamVo logRuleParamVo) {
        logRuleParamVo.setExecuteStatus(getExecuteStatus(logRuleParamVo));
        DBRequest dbRequest = creatDBRequest(logRuleParamVo);
        Statement statement = MetadataFactory.getStatement();
        switch (logRuleParamVo.getRequestType()) {
            case 1:
                return statement.executeInsert(dbRequest) > 0;
            case 2:
                return statement.executeUpdate(dbRequest) > 0;
            case 3:
                return statement.executeDelete(dbRequest) > 0;
            default:
                return false;
        }
    }

    /**
     * Searches without a name, without paging and across all creation times.
     */
    public static List<LogRuleVo> getRuleByStatus(String enableStatus, String[] executeStatus) {
        return getLogRuleVoByMultiParam(null, enableStatus, executeStatus);
    }

    /**
     * Returns the rules read from the stored JSON value column, with no paging and no date filter.
     * A row whose JSON cannot be read is logged and left out. Any query failure yields an
     * immutable empty list instead of an exception.
     */
    public static List<LogRuleVo> getLogRuleVoByMultiParam(String searchRuleName, String enableStatus, String[] executeStatus) {
        List<LogRuleVo> logRuleVoList;
        try {
            List<Result> queryResults = getRuleByMultiParam(searchRuleName, enableStatus, executeStatus, null, null, 0, 0);
            logRuleVoList = new ArrayList<>(queryResults.size());
            for (Result queryResult : queryResults) {
                try {
                    String jsonStr = queryResult.getString("frulevalue");
                    LogRuleVo logRuleVo = (LogRuleVo)JSONUtils.cast(jsonStr, LogRuleVo.class, true);
                    logRuleVoList.add(logRuleVo);
                } catch (Exception e) {
                    logger.error("Unsuccessful deserialization of logRuleVo", e);
                }
            }
        } catch (Exception e) {
            logRuleVoList = Collections.emptyList();
            logger.error("getLogRuleVoByMultiParam error. ", e);
        }
        return logRuleVoList;
    }

    /**
     * Builds one LogRuleParamVo per row, with paging and date filters applied. The cluster name is
     * taken from the running instance rather than the row; this gives the same value because the
     * query only returns rows of that cluster. Failures are handled as in
     * getLogRuleVoByMultiParam, except that a row with unreadable JSON is still returned, with its
     * rule value, effective date and duration left unset.
     */
    public static List<LogRuleParamVo> getLogRuleParamVoByMultiParam(String searchKey, String enableStatus,
                                                                     String[] excecuteStatus, LocalDateTime startDate, LocalDateTime endDate, int page, int size) {
        List<LogRuleParamVo> logRuleParamVoList;
        try {
            List<Result> queryResults = getRuleByMultiParam(searchKey, enableStatus, excecuteStatus, startDate, endDate, page, size);
            logRuleParamVoList = new ArrayList<>(queryResults.size());
            for (Result queryResult : queryResults) {
                LogRuleParamVo dynarmicParamVo = new LogRuleParamVo();
                dynarmicParamVo.setId(queryResult.getString("fid"));
                dynarmicParamVo.setClusterName(Instance.getClusterName());
                dynarmicParamVo.setRuleName(queryResult.getString("frulename"));
                try {
                    String jsonStr = queryResult.getString("frulevalue");
                    LogRuleVo logRuleVo = (LogRuleVo)JSONUtils.cast(jsonStr, LogRuleVo.class, true);
                    dynarmicParamVo.setRuleValueJson(jsonStr);
                    dynarmicParamVo.setEffectiveDate(logRuleVo.getEffectiveDate());
                    dynarmicParamVo.setEffectiveDuration(logRuleVo.getEffectiveDuration());
                } catch (Exception e) {
                    logger.error("Unsuccessful deserialization of log config rules", e);
                }
                dynarmicParamVo.setEnableStatus(queryResult.getString("fenablestatus"));
                dynarmicParamVo.setExecuteStatus(queryResult.getString("fexecutestatus"));
                dynarmicParamVo.setUpdateTime(queryResult.getString("fupdatetime"));
                dynarmicParamVo.setUpdateUser(queryResult.getString("fupdateuser"));
                logRuleParamVoList.add(dynarmicParamVo);
            }
        } catch (Exception e) {
            logRuleParamVoList = Collections.emptyList();
            logger.error("getLogRuleParamVoByMultiParam error. ", e);
        }
        return logRuleParamVoList;
    }

    /**
     * Builds the SELECT dynamically. Each optional condition is appended together with its bound
     * value, so the values list stays in the same order as the placeholders. Null or empty filters
     * add nothing, and rows always come back newest first by creation time.
     */
    private static List<Result> getRuleByMultiParam(String searchRuleName, String enableStatus, String[] executeStatuArr,
                                                    LocalDateTime startDate, LocalDateTime endDate, int page, int size) {
        StringBuilder queryStringBuilder = new StringBuilder();
        if (page > 0 && size > 0) {
            // Page numbers start at 1. Page 3 with size 50 gives offset 100 and the prefix "select
            // top 50,100". The shared section follows directly because it starts with a space.
            int offset = (page - 1) * size;
            queryStringBuilder.append("select top ")
                    .append(size)
                    .append(',')
                    .append(offset)
                    .append(PAGE_QUERY_SQL_SECTION);
        } else {
            queryStringBuilder.append(QUERY_SQL);
        }
        List<Object> values = new ArrayList<>();
        //第一个参数为集群名称
        values.add(Instance.getClusterName());
        if (StringUtils.isNotEmpty(searchRuleName)) {
            queryStringBuilder.append(" AND FRULENAME LIKE ?");
            // Substring match: a search for "err" also matches rules named "error" or "server".
            values.add('%' + searchRuleName + '%');
        }
        // enableStatus 为空时不按启用状态过滤
        if (StringUtils.isNotEmpty(enableStatus)) {
            queryStringBuilder.append(" AND FENABLESTATUS = ?");
            values.add(enableStatus);
        }
        //executeStatuArr 若为空字符则将查出所有状态的数据
        if (null != executeStatuArr && executeStatuArr.length > 0) {
            // The IN filter is skipped only when every element is null or empty. If at least one
            // element is set, all elements are bound, empty ones included, so {"executing", ""}
            // yields "IN (?, ?)" with both values.
            boolean allEmpty = Arrays.stream(executeStatuArr).allMatch(StringUtils::isEmpty);
            if (!allEmpty) {
                queryStringBuilder.append(" AND FEXECUTESTATUS IN (")
                        .append(String.join(", ", Collections.nCopies(executeStatuArr.length, "?")))
                        .append(")");
                values.addAll(Arrays.asList(executeStatuArr));
            }
        }
        // Both date bounds are inclusive and compare against the creation time, not the update
        // time returned in the rows.
        if (startDate != null) {
            queryStringBuilder.append(" AND FCREATETIME >= ?");
            values.add(startDate);
        }
        if (endDate != null) {
            queryStringBuilder.append(" AND FCREATETIME <= ?");
            values.add(endDate);
        }
        queryStringBuilder.append(" ORDER BY FCREATETIME DESC");
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(queryStringBuilder.toString(), values));
        return MetadataFactory.getStatement().executeQuery(dbRequest);
    }

    /**
     * 设置规则执行状态
     * 如果规则禁用，则执行状态为禁用状态
     * 否则按有效期设置执行状态
     */
    private static String getExecuteStatus(LogRuleParamVo logRuleParamVo) {
        // The comparison is by string value, so only the exact "disable" status counts; a null
        // enable status falls through to the date calculation.
        if (LogRuleExecuteStatus.DISABLE.getStatus().equals(logRuleParamVo.getEnableStatus())) {
            return LogRuleExecuteStatus.DISABLE.getStatus();
        }
        return getExecuteStatusByEffectiveDate(logRuleParamVo);
    }

    /**
     * The effective date is parsed as text with up to six optional fraction digits, and the
     * duration is a whole number of minutes. Take a start of 10:00 and a duration of "30": the
     * window ends at 10:30. Before 10:00 gives notStarted, 10:00 up to just before 10:30 gives
     * executing, and 10:30 onward gives expired, because isBefore is strict. A null or malformed
     * date or duration throws.
     */
    private static String getExecuteStatusByEffectiveDate(LogRuleParamVo logRuleParamVo) {
        DateTimeFormatter originalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSS][.SSSSS][.SSSS][.SSS][.SS][.S]");
        LocalDateTime effectiveStartDate = LocalDateTime.parse(logRuleParamVo.getEffectiveDate(), originalFormat);
        LocalDateTime effectiveEndDate = effectiveStartDate.plusMinutes(Integer.parseInt(logRuleParamVo.getEffectiveDuration()));
        LocalDateTime now = LocalDateTime.now();
        if (now.isBefore(effectiveStartDate)) {
            return LogRuleExecuteStatus.NOT_STARTED.getStatus();
        } else if (now.isBefore(effectiveEndDate)) {
            return LogRuleExecuteStatus.EXECUTING.getStatus();
        }
        return LogRuleExecuteStatus.EXPIRED.getStatus();
    }

    /**
     * 重新设置规则的执行状态并更新到数据库
     */
    public static void updateExecuteStatus() {
        try {
            // Only enabled rules still marked notStarted or executing are rechecked; expired and
            // disabled rows are not reconsidered here.
            List<LogRuleParamVo> logRuleParamVoList = getLogRuleParamVoByMultiParam(null, "enable",
                    new String[]{LogRuleExecuteStatus.NOT_STARTED.getStatus(), LogRuleExecuteStatus.EXECUTING.getStatus()}, null, null, 0, 0);
            if (logRuleParamVoList.size() > 0) {
                List<Request> requestList = new ArrayList<>();
                for (LogRuleParamVo logRuleParamVo : logRuleParamVoList) {
                    // Type 2 makes creatDBRequest build an update that rewrites every column from
                    // the values just read. Apart from the execute status, only the update time
                    // changes.
                    logRuleParamVo.setRequestType(2);
                    String executeStatus;
                    try {
                        executeStatus = getExecuteStatusByEffectiveDate(logRuleParamVo);
                    } catch (Exception e) {
                        logger.error("getExecuteStatusByEffectiveDate error, rule id: " + logRuleParamVo.getId(), e);
                        continue;
                    }
                    // Only rows whose status actually changed are written, and all of them go out
                    // as one batch.
                    if (!executeStatus.equals(logRuleParamVo.getExecuteStatus())) {
                        logRuleParamVo.setExecuteStatus(executeStatus);
                        requestList.add(creatDBRequest(logRuleParamVo));
                    }
                }
                MetadataFactory.getStatement().executeUpdateBatch(requestList);
            }
        } catch (Exception e) {
            logger.error("updateExecuteStatus error. ", e);
        }
    }

    /**
     * Builds the parameterized statement for the request type without executing it. An unknown
     * type returns a request with nothing set.
     */
    private static DBRequest creatDBRequest(LogRuleParamVo logRuleParamVo) {
        DBRequest dbRequest = new DBRequest();
        String id = logRuleParamVo.getId();
        switch (logRuleParamVo.getRequestType()) {
            case 1:
                // The insert is positional, so the nine values must follow the table's column
                // order: id, cluster, name, rule JSON, enable status, execute status and update
                // user, then the current time for the two remaining columns.
                String insertSql = "insert into T_MONITOR_LOG_RULE_CONFIG values(?,?,?,?,?,?,?,?,?)";
                List<Serializable> insertList = new ArrayList<>(6);
                Collections.addAll(insertList, id, Instance.getClusterName(), logRuleParamVo.getRuleName(), logRuleParamVo.getRuleValueJson(),
                        logRuleParamVo.getEnableStatus(), logRuleParamVo.getExecuteStatus(),logRuleParamVo.getUpdateUser(), LocalDateTime.now(), LocalDateTime.now());
                dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
                return dbRequest;
            case 2:

                // The id is bound last because it fills the WHERE placeholder; this update does
                // not filter on cluster.
                String updateSql = "update T_MONITOR_LOG_RULE_CONFIG set frulename= ?, frulevalue= ?, fenablestatus= ?, fexecutestatus= ?, FUPDATEUSER= ?, fupdatetime = ? where fid = ?";
                List<Serializable> updateList = new ArrayList<>(7);
                Collections.addAll(updateList, logRuleParamVo.getRuleName(), logRuleParamVo.getRuleValueJson(), logRuleParamVo.getEnableStatus(), logRuleParamVo.getExecuteStatus(), logRuleParamVo.getUpdateUser(), LocalDateTime.now(), id);
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
                return dbRequest;
            case 3:
                String deleteSql = "delete from T_MONITOR_LOG_RULE_CONFIG where fid = ?";
                List<Serializable> deleteList = new ArrayList<>(1);
                Collections.addAll(deleteList, id);
                dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
                return dbRequest;
            default:
                return dbRequest;
        }
    }

}
