/*
 * Holds SQL templates over archived report data: per-period totals in t_cbs_dtx_archive and the
 * list of not-repaired transactions in t_cbs_dtx_not_repair. Each template has one %s slot, and
 * getCompleteSql fills it via String.format with optional scene-id and archive-date conditions.
 * The values go into a parallel params array. Unlike the live-table templates, there is no
 * transaction-type filter.
 */
package kd.bos.eye.api.dtx.sql;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.entity.reporter.ReporterSearchParam;
import kd.bos.util.StringUtils;

public enum HistorySQL {
    /**
     * Sums across all matching archive rows. When no row matches, SQL SUM returns null rather than
     * 0.
     */
    TENANT_VIEW_SQL("select sum(t.ftotal) as totals," +
            "sum(t.fsuccess) as successes," +
            "sum(t.fexception) as exceptions," +
            "sum(t.frollback) as rollbacks," +
            "sum(t.fauto_repair) as autoRepairs," +
            "sum(t.fmanual_repair) as manualRepairs," +
            "sum(t.fnot_repair) as notRepairs " +
            "from t_cbs_dtx_archive t where (1=1)%s"),

    /**
     * Same sums as above, grouped per scene id, giving one row for each scene found in the
     * archive.
     */
    SCENE_VIEW_SQL("select sum(t.ftotal) as totals," +
            "sum(t.fsuccess) as successes," +
            "sum(t.fexception) as exceptions," +
            "sum(t.frollback) as rollbacks," +
            "sum(t.fauto_repair) as autoRepairs," +
            "sum(t.fmanual_repair) as manualRepairs," +
            "sum(t.fnot_repair) as notRepairs," +
            "t.fscenes_tx_id as sceneId " +
            "from t_cbs_dtx_archive t where (1=1)%s group by t.fscenes_tx_id"),

    /**
     * The right join keeps every not-repair row, even one with no matching transaction. Its t and
     * s columns are then null, and a scene filter on t.fscenes_tx_id excludes such rows.
     */
    NOT_REPAIR_SQL("select t.fxid as xid, t.fstatus as status, s.fname as sceneName, t.fcreate_time as createTime" +
            " from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes as s on s.fid = t.fscenes_tx_id" +
            " right join t_cbs_dtx_not_repair tcdnr on t.fxid = tcdnr.fxid" +
            " where (1=1)%s");

    private final String sql;

    HistorySQL(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public Map<String, Object> getCompleteSql (ReporterSearchParam reporterSearchParam) {

        Map<String, Object> completeResult = new HashMap<>();

        if (reporterSearchParam == null) {

            // Formatting with an empty string removes the %s slot, leaving only the (1=1)
            // condition.
            completeResult.put("sql", String.format(sql, ""));

            completeResult.put("params", new Object[0]);

            return completeResult;
        }

        //场景ID
        String sceneId = reporterSearchParam.getSceneId();

        //时间范围(成对且升序)
        String[] dateRange = reporterSearchParam.getDateRange();

        StringBuilder whereSql = new StringBuilder();

        List<Object> params = new ArrayList<>();

        if (StringUtils.isNotEmpty(sceneId)) {

            whereSql.append(" and t.fscenes_tx_id = ?");

            params.add(Long.valueOf(sceneId));
        }

        if (dateRange != null) {

            // For NOT_REPAIR_SQL the archive date is read from the not-repair table. The other
            // templates use the archive table aliased t.
            String alias = this == NOT_REPAIR_SQL ? "tcdnr" : "t";
            whereSql.append(" and (" + alias + ".farchive_date >= ?").append(" and " + alias + ".farchive_date < ?)");

            params.add(LocalDate.parse(dateRange[0]));
            params.add(LocalDate.parse(dateRange[1]).plusDays(1));
        }

        // String.format uses the builder's text. A literal % added to any template would need to
        // be written as %% for this call to keep working.
        completeResult.put("sql", String.format(sql, whereSql));

        completeResult.put("params", params.toArray());

        return completeResult;
    }

}
