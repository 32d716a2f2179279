/*
 * Holds SQL templates that count live transactions per scene by joining t_cbs_dtx_transaction to
 * t_cbs_dtx_tx_scenes and grouping by scene id, code and name. The one exception lists only the
 * transaction ids. Each template's %s slot sits at the end of the WHERE clause, before any GROUP
 * BY, so appended conditions filter rows before grouping. getCompleteSql fills that slot with
 * optional scene, transaction-type and creation-date conditions. The matching values go into a
 * params array, in the same order.
 */
package kd.bos.eye.api.dtx.sql;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.util.StringUtils;

public enum SceneViewSQL {
    /**
     * The right join makes every scene appear here, and count(t.fxid) ignores null rows. A scene
     * without transactions therefore shows totals 0, unless appended conditions on t columns
     * remove its row.
     */
    QUERY_TOTAL_SQL("select count(t.fxid) as totals, s.fid as sceneId, s.fcode as sceneCode," +
            " s.fname as sceneName from t_cbs_dtx_transaction t" +
            " right join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid" +
            " where (1=1)%s group by s.fid,s.fcode,s.fname"),
    /**
     * Conditions on t columns, such as fstatus = 4, reject the null rows of unmatched scenes.
     * Those scenes are therefore missing from this result rather than reported with 0, and the
     * same holds for the other status and exception counts.
     */
    QUERY_SUCCESS_SQL("select count(t.fxid) as successes, s.fid as sceneId, s.fcode as sceneCode," +
            " s.fname as sceneName from t_cbs_dtx_transaction t" +
            " right join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid" +
            " where t.fstatus = 4%s group by s.fid,s.fcode,s.fname"),
    QUERY_ROLLBACK_SQL("select count(t.fxid) as rollbacks, s.fid as sceneId, s.fcode as sceneCode," +
            " s.fname as sceneName from t_cbs_dtx_transaction t" +
            " right join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid" +
            " where t.fstatus = 5%s group by s.fid,s.fcode,s.fname"),
    QUERY_EXCEPTION_SQL("select count(t.fxid) as exceptions, s.fid as sceneId, s.fcode as sceneCode," +
            " s.fname as sceneName from t_cbs_dtx_transaction t" +
            " right join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid" +
            " where t.fxid in (select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))%s group by s.fid,s.fcode,s.fname"),
    /**
     * A transaction with both trigger types 3 and 2 counts only as a manual repair. Each matching
     * retry row adds one to the count.
     */
    QUERY_AUTO_REPAIR_SQL("select count(t.fxid) as autoRepairs, s.fid as sceneId, s.fcode as sceneCode," +
            " s.fname as sceneName from t_cbs_dtx_retry_stat r" +
            " inner join t_cbs_dtx_transaction t on r.fxid = t.fxid" +
            " right join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid" +
            " where t.fstatus = 4 and r.ftrigger_type = 3 and r.fxid not in" +
            " (select r1.fxid from t_cbs_dtx_retry_stat r1 where r1.ftrigger_type = 2)%s group by s.fid,s.fcode,s.fname"),
    QUERY_MANUAL_REPAIR_SQL("select count(t.fxid) as manualRepairs, s.fid as sceneId, s.fcode as sceneCode," +
            " s.fname as sceneName from t_cbs_dtx_retry_stat r" +
            " inner join t_cbs_dtx_transaction t on r.fxid = t.fxid" +
            " right join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid" +
            " where t.fstatus = 4 and r.ftrigger_type = 2%s group by s.fid,s.fcode,s.fname"),
    QUERY_NOT_REPAIR_SQL("select count(t.fxid) as notRepairs, s.fid as sceneId, s.fcode as sceneCode," +
            " s.fname as sceneName from t_cbs_dtx_transaction t" +
            " right join t_cbs_dtx_tx_scenes s on t.fscenes_tx_id = s.fid" +
            " where t.fstatus not in (4, 5) and t.fxid in (select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))" +
            "%s group by s.fid,s.fcode,s.fname"),
    /**
     * Returns plain transaction ids with no grouping. The filter slot is appended after the
     * subquery condition.
     */
    QUERY_NOT_REPAIR_XID_SQL("select t.fxid from t_cbs_dtx_transaction t where " +
            "t.fstatus not in (4, 5) and t.fxid in " +
            "(select distinct fxid from t_cbs_dtx_logs where fresult in (0,-1))%s");

    private final String sql;

    SceneViewSQL(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public Map<String, Object> getCompleteSql(ReporterSearchParam reporterSearchParam) {

        Map<String, Object> completeResult = new HashMap<>();

        if (reporterSearchParam == null) {

            // A null parameter leaves no filter: the slot is replaced with an empty string and
            // params is empty.
            completeResult.put("sql", String.format(sql, ""));

            completeResult.put("params", new Object[0]);

            return completeResult;
        }

        //场景数据
        String sceneId = reporterSearchParam.getSceneId();

        //事务类型
        Integer type = reporterSearchParam.getType();

        //时间范围(成对且升序)
        String[] dateRange = reporterSearchParam.getDateRange();

        StringBuilder whereSql = new StringBuilder();

        List<Object> params = new ArrayList<>();

        // Filters are appended in the order scene, type, date, and params follow that order. A
        // non-numeric sceneId throws NumberFormatException.
        if (StringUtils.isNotEmpty(sceneId)) {

            whereSql.append(" and t.fscenes_tx_id = ?");

            params.add(Long.valueOf(sceneId));
        }

        // Unlike CommonSQL, no default type is applied when type is null.
        if (type != null) {

            whereSql.append(" and t.ftx_type = ?");

            params.add(type);
        }

        // dateRange needs at least two ISO dates. The end is extended by one day, so the final day
        // is included and the upper bound is exclusive.
        if (dateRange != null) {

            whereSql.append(" and (t.fcreate_time >= ?").append(" and t.fcreate_time < ?)");

            params.add(LocalDate.parse(dateRange[0]));
            params.add(LocalDate.parse(dateRange[1]).plusDays(1));
        }

        // The whole filter string goes into the single %s slot. A template with a literal % would
        // need it written as %% for this call to keep working.
        completeResult.put("sql", String.format(sql, whereSql));

        completeResult.put("params", params.toArray());

        return completeResult;
    }
}
