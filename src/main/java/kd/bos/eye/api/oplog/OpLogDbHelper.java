/*
 * Persists, purges and reads rows of T_MONITOR_OPLOG, each call wrapping its SQL and positional
 * parameters in a DBRequest run through MetadataFactory.getStatement(). The save and purge methods
 * catch every exception and only log it, so a failed write or delete is invisible to callers.
 * Queries are built by completeQuerySql, which appends one AND clause per supplied filter together
 * with its parameter. Returned rows become OpLogResponse objects with the operation time cut to
 * second precision.
 */
package kd.bos.eye.api.oplog;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.oplog.service.OpLogQueryParam;
import kd.bos.eye.api.oplog.service.OpLogResponse;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 操作日志 DB操作类
 *
 */
public class OpLogDbHelper {
    private static final Log logger = LogFactory.getLog(OpLogDbHelper.class);

    /**
     * The seven placeholders are filled in this column order, and both save methods add parameters
     * in exactly this sequence.
     */
    private static final String INSERT_SQL = "INSERT INTO T_MONITOR_OPLOG(FID,FUSERNAME,FOPTIME,FCLIENTIP,FOPTYPE,FOPOBJ,FDESCRIPTION) values(?,?,?,?,?,?,?)";

    private static final String DELETE_SQL = "DELETE FROM T_MONITOR_OPLOG WHERE FOPTIME < ?";

    /**
     * The constant (1=1) condition lets every optional filter be appended with a leading AND.
     */
    private static final String QUERY_SQL = "SELECT FID,FUSERNAME,FOPTIME,FCLIENTIP,FOPTYPE,FOPOBJ,FDESCRIPTION FROM T_MONITOR_OPLOG WHERE (1=1)";

    /**
     * 保存操作日志
     *
     * @param opLogEntity 操作日志
     */
    public static void saveOpLog(OpLogEntity opLogEntity) {
        try {
            // Parameter order must follow INSERT_SQL; Timestamp.valueOf fails on a null opTime,
            // and that failure, like any other here, is only logged.
            List<Object> opLogParamList = new ArrayList<Object>(7);
            opLogParamList.add(opLogEntity.getId());
            opLogParamList.add(opLogEntity.getUserName());
            opLogParamList.add(Timestamp.valueOf(opLogEntity.getOpTime()));
            opLogParamList.add(opLogEntity.getClientIp());
            opLogParamList.add(opLogEntity.getOpType());
            opLogParamList.add(opLogEntity.getOpObject());
            opLogParamList.add(opLogEntity.getDescription());
            DBRequest dbRequest = new DBRequest();
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(INSERT_SQL, opLogParamList));
            MetadataFactory.getStatement().executeInsert(dbRequest);
        } catch (Exception e) {
            logger.error("Saving monitor's operation logs to DB is error. ", e);
        }
    }

    /**
     * 批量保存操作日志
     *
     * @param opLogEntitys 操作日志实体列表
     */
    public static void saveOpLogs(List<OpLogEntity> opLogEntitys) {
        try {
            // Builds one insert request per entity and submits them together; an exception while
            // building any entity stops the whole batch before it is sent.
            List<Request> requests = new ArrayList<>(opLogEntitys.size());
            for (OpLogEntity opLogEntity : opLogEntitys) {
                List<Object> opLogParamList = new ArrayList<Object>(7);
                opLogParamList.add(opLogEntity.getId());
                opLogParamList.add(opLogEntity.getUserName());
                opLogParamList.add(Timestamp.valueOf(opLogEntity.getOpTime()));
                opLogParamList.add(opLogEntity.getClientIp());
                opLogParamList.add(opLogEntity.getOpType());
                opLogParamList.add(opLogEntity.getOpObject());
                opLogParamList.add(opLogEntity.getDescription());
                DBRequest dbRequest = new DBRequest();
                dbRequest.setInsertRequest(new DBRequest.InsertRequest(INSERT_SQL, opLogParamList));
                requests.add(dbRequest);
            }
            MetadataFactory.getStatement().executeInsertBatch(requests);
        } catch (Exception e) {
            logger.error("Saving monitor's operation logs to DB is error. ", e);
        }
    }

    /**
     * 定时删除数据库中过期的操作日志
     * 从数据库配置中读取删除过期日志天数,默认保存30天
     */
    public static void deleteExpiredOpLog() {
        try {
            LocalDateTime now = LocalDateTime.now();
            // Retention days come from the config key monitor.oplog.save.days with "30" as the
            // default; a value that is not an integer throws NumberFormatException, so nothing is
            // deleted that run.
            String days = ConfigDbHelper.getValueByKey(OpLogConfig.OPLOG_SAVE_DAYS_KEY, "30");
            // With 30 days and a run at 01:00, rows whose FOPTIME is earlier than 01:00 thirty
            // days before are removed.
            Timestamp time = Timestamp.valueOf(now.minusDays(Integer.parseInt(days)));
            List<Object> deleteParamList = new ArrayList<>(1);
            deleteParamList.add(time);
            DBRequest dbRequest = new DBRequest();
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(DELETE_SQL, deleteParamList));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
        } catch (Exception e) {
            logger.error("Timed deleting monitor's operation logs from DB is error. ", e);
        }
    }

    /**
     * 根据操作日志查询参数查询
     * 未做分页处理
     * 构建一个缺省的操作时间范围过滤查询条件
     *
     * @param opLogQueryParam 操作日志查询参数
     * @return 操作日志列表
     */
    public static List<OpLogResponse> queryOpLogsByParam(OpLogQueryParam opLogQueryParam) {
        // Unlike the write methods this one has no catch, so database errors and malformed time
        // strings in the filter reach the caller.
        if (opLogQueryParam == null) {
            return Collections.emptyList();
        }
        List<Object> values = new ArrayList<>();
        String querySql = completeQuerySql(opLogQueryParam, values);

        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, values));
        // There is no paging, so every matching row in the time window is loaded.
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);

        List<OpLogResponse> opLogEntities = new ArrayList<>(results.size());
        for (Result result : results) {
            OpLogResponse opLogResponse = new OpLogResponse();
            opLogResponse.setId(result.getString("fid"));
            opLogResponse.setUserName(result.getString("fusername"));
            opLogResponse.setClientIp(result.getString("fclientip"));
            opLogResponse.setOpType(result.getString("foptype"));
            opLogResponse.setOpObject(result.getString("fopobj"));
            opLogResponse.setDescription(result.getString("fdescription"));
            try {
                // The stored time may carry one to six fractional digits; parsing with optional
                // fractions and reformatting drops them, so 12:05:09.123 becomes 12:05:09.
                DateTimeFormatter originalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSS][.SSSSS][.SSSS][.SSS][.SS][.S]");
                LocalDateTime dateTime = LocalDateTime.parse(result.getString("foptime"), originalFormat);
                DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                opLogResponse.setOpTime(dateTime.format(timeFormat));
            } catch (Exception e) {
                // Text matching none of the patterns is passed through unchanged.
                opLogResponse.setOpTime(result.getString("foptime"));
            }
            opLogEntities.add(opLogResponse);
        }
        return opLogEntities;
    }

    /**
     * 根据操作日志查询参数完成查询SQL
     *
     * @param opLogQueryParam 操作日志查询参数
     * @param values          预编译SQL参数列表
     * @return 查询SQL
     */
    private static String completeQuerySql(OpLogQueryParam opLogQueryParam, List<Object> values) {
        // Each filter adds its value and its SQL fragment in the same block, so the order of the
        // blocks below fixes the parameter order.
        StringBuilder completeSql = new StringBuilder(QUERY_SQL);
        if (StringUtils.isNotEmpty(opLogQueryParam.getUserName())) {
            values.add(opLogQueryParam.getUserName());
            completeSql.append(" AND FUSERNAME = ?");
        }
        if (StringUtils.isNotEmpty(opLogQueryParam.getClientIp())) {
            values.add(opLogQueryParam.getClientIp());
            completeSql.append(" AND FCLIENTIP = ?");
        }
        if (StringUtils.isNotEmpty(opLogQueryParam.getOpType())) {
            values.add(opLogQueryParam.getOpType());
            completeSql.append(" AND FOPTYPE = ?");
        }
        if (StringUtils.isNotEmpty(opLogQueryParam.getOpObject())) {
            // Object and description are substring matches through % wrapping for LIKE; the other
            // text filters are exact matches.
            values.add("%" + opLogQueryParam.getOpObject() + "%");
            completeSql.append(" AND FOPOBJ like ?");
        }
        if (StringUtils.isNotEmpty(opLogQueryParam.getDescription())) {
            values.add("%" + opLogQueryParam.getDescription() + "%");
            completeSql.append(" AND FDESCRIPTION like ?");
        }
        // The range is read as [start, end], both bounds exclusive and parsed with
        // FRONT_FORMATTER; text in another format throws DateTimeParseException. A non-empty array
        // whose entries are blank adds no time filter at all.
        if (opLogQueryParam.getOpTimeRange() != null && opLogQueryParam.getOpTimeRange().length > 0) {
            if (StringUtils.isNotEmpty(opLogQueryParam.getOpTimeRange()[0])) {
                values.add(Timestamp.valueOf(LocalDateTime.parse(opLogQueryParam.getOpTimeRange()[0], OpLogConfig.FRONT_FORMATTER)));
                completeSql.append(" AND FOPTIME > ?");
            }
            if (opLogQueryParam.getOpTimeRange().length > 1 && StringUtils.isNotEmpty(opLogQueryParam.getOpTimeRange()[1])) {
                values.add(Timestamp.valueOf(LocalDateTime.parse(opLogQueryParam.getOpTimeRange()[1], OpLogConfig.FRONT_FORMATTER)));
                completeSql.append(" AND FOPTIME < ?");
            }
        } else {
            // With no range given, the window defaults to the last CLEAN_HISTORY_TRIGGER_TIME
            // days, one day, up to now.
            values.add(Timestamp.valueOf(LocalDateTime.now().minusDays(OpLogConfig.CLEAN_HISTORY_TRIGGER_TIME)));
            completeSql.append(" AND FOPTIME > ?");
            values.add(Timestamp.valueOf(LocalDateTime.now()));
            completeSql.append(" AND FOPTIME < ?");
        }
        // Newest entries come first.
        completeSql.append(" ORDER BY FOPTIME DESC");
        return completeSql.toString();
    }
}
