/*
 * Holds SQL templates that count or list distributed transactions from t_cbs_dtx_transaction,
 * joined where needed with retry, log and scene tables. Every template ends inside its WHERE
 * clause, so getCompleteSql can append further conditions with " and ...". Those conditions come
 * from the optional scene id, transaction type and creation-date range of a ReporterSearchParam.
 * Each becomes a ? placeholder, and the values are collected in the same order. The result is a
 * map whose "sql" and "params" entries must be used together.
 */
package kd.bos.eye.api.dtx.sql;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.util.StringUtils;

public enum CommonSQL {
    /**
     * The always-true (1=1) gives the unfiltered count a WHERE clause, so appended " and ..."
     * filters stay valid SQL.
     */
    QUERY_TOTAL_SQL("select count(t.fxid) as totals from t_cbs_dtx_transaction t where " +
            "(1=1)"),
    QUERY_SUCCESS_SQL("select count(t.fxid) as successes from t_cbs_dtx_transaction t where " +
            "t.fstatus = 4"),
    QUERY_ROLLBACK_SQL("select count(t.fxid) as rollbacks from t_cbs_dtx_transaction t where " +
            "t.fstatus = 5"),
    /**
     * A transaction counts as an exception when any of its log rows has fresult 0 or -1, whatever
     * its status.
     */
    QUERY_EXCEPTION_SQL("select count(t.fxid) as exceptions from t_cbs_dtx_transaction t where " +
            "t.fxid in (select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))"),
    /**
     * Counts successful (status 4) transactions that have a trigger-type-3 retry row and no
     * trigger-type-2 row. A transaction with both types counts as a manual repair only. Because of
     * the inner join, each matching retry row adds one to the count.
     */
    QUERY_AUTO_REPAIR_SQL("select count(t.fxid) as autoRepairs from t_cbs_dtx_retry_stat r " +
            "inner join t_cbs_dtx_transaction t on r.fxid = t.fxid " +
            "where t.fstatus = 4 and r.ftrigger_type = 3 and r.fxid not in (" +
            "select r1.fxid from t_cbs_dtx_retry_stat r1 where r1.ftrigger_type = 2)"),
    QUERY_MANUAL_REPAIR_SQL("select count(t.fxid) as manualRepairs from t_cbs_dtx_retry_stat r " +
            "inner join t_cbs_dtx_transaction t on r.fxid = t.fxid " +
            "where t.fstatus = 4 and r.ftrigger_type = 2"),
    /**
     * Not-repaired means the exception condition above, restricted to statuses other than 4 and 5.
     */
    QUERY_NOT_REPAIR_SQL("select count(t.fxid) as notRepairs from t_cbs_dtx_transaction t where " +
            "t.fstatus not in (4, 5) and t.fxid in (select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))"),
    QUERY_NOT_REPAIR_XID_SQL("select t.fxid from t_cbs_dtx_transaction t where " +
            "t.fstatus not in (4, 5) " +
            "and t.fxid in (select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))"),

    /**
     * The left join keeps transactions with no matching scene, and sceneName is then null.
     */
    QUERY_NOT_REPAIR_INFO_SQL("select t.fxid as xid, t.fstatus as status, s.fname as sceneName, t.fcreate_time as createTime" +
            " from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes as s on s.fid = t.fscenes_tx_id" +
            " where t.fstatus not in (4, 5) \n" +
            "and t.fxid in (select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))"),

    QUERY_MANUAL_REPAIR_INFO_SQL("select t.fxid as xid, t.fstatus as status, s.fname as sceneName, t.fcreate_time as createTime\n" +
            "from t_cbs_dtx_retry_stat r inner join t_cbs_dtx_transaction t on r.fxid = t.fxid left join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid\n" +
            "where t.fstatus = 4 and r.ftrigger_type = 2"),

    QUERY_AUTO_REPAIR_INFO_SQL("select t.fxid as xid, t.fstatus as status, s.fname as sceneName, t.fcreate_time as createTime\n" +
            "from t_cbs_dtx_retry_stat r inner join t_cbs_dtx_transaction t on r.fxid = t.fxid left join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid\n" +
            "where t.fstatus = 4 and r.ftrigger_type = 3 and r.fxid not in \n" +
            "(select r1.fxid from t_cbs_dtx_retry_stat r1 where r1.ftrigger_type = 2)"),

    QUERY_EXCEPTION_INFO_SQL("select t.fxid as xid, t.fstatus as status, s.fname as sceneName, t.fcreate_time as createTime\n" +
            "from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid\n" +
            "where t.fxid in (select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))"),

    QUERY_ROLLBACK_INFO_SQL("select t.fxid as xid, t.fstatus as status, s.fname as sceneName, t.fcreate_time as createTime\n" +
            "from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid\n" +
            "where t.fstatus = 5");

    private final String sql;

    CommonSQL(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    /**
     * With a null parameter, the template is returned unchanged with an empty params array.
     * Otherwise filters are appended in a fixed order (scene, type, date), and params follow that
     * same order.
     */
    public Map<String, Object> getCompleteSql(ReporterSearchParam reporterSearchParam) {

        Map<String, Object> completeResult = new HashMap<>();

        if (reporterSearchParam == null) {

            completeResult.put("sql", sql);

            completeResult.put("params", new Object[0]);

            return completeResult;
        }

        //场景数据
        String sceneId = reporterSearchParam.getSceneId();

        //事务类型
        Integer type = reporterSearchParam.getType();

        //时间范围(成对且升序)
        String[] dateRange = reporterSearchParam.getDateRange();

        StringBuilder whereSql = new StringBuilder(sql);

        List<Object> params = new ArrayList<>();

        // An empty or null sceneId adds no filter. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        if (StringUtils.isNotEmpty(sceneId)) {

            whereSql.append(" and t.fscenes_tx_id = ?");

            params.add(Long.valueOf(sceneId));
        }

        if (type != null) {

            whereSql.append(" and t.ftx_type = ?");

            params.add(type);
        } else {

            // Only the rollback detail query defaults to transaction type 0 when no type is given.
            // Every other template is left unfiltered by type.
            if (this == QUERY_ROLLBACK_INFO_SQL) {

                whereSql.append(" and t.ftx_type = ?");

                params.add(0);
            }
        }

        // dateRange must hold at least two ISO yyyy-MM-dd strings. Fewer elements throw
        // ArrayIndexOutOfBoundsException, and bad text throws DateTimeParseException.
        if (dateRange != null) {

            whereSql.append(" and (t.fcreate_time >= ?").append(" and t.fcreate_time < ?)");

            params.add(LocalDate.parse(dateRange[0]));
            // Adding one day makes the upper bound exclusive at the start of the following day. A
            // range ending on the 31st therefore uses "< the 1st", and the whole last day is
            // included.
            params.add(LocalDate.parse(dateRange[1]).plusDays(1));
        }

        completeResult.put("sql", whereSql.toString());

        completeResult.put("params", params.toArray());

        return completeResult;
    }
}
