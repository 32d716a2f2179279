/*
 * Stores health indicators in t_monitor_health_indicator, one row per metric name with a threshold
 * and an enable flag. initIndicatorConfigs seeds the defaults once a database is configured.
 * getIndicator and getIndicators read rows through the shared query mapper, and updateIndicator
 * rewrites threshold and flag for an existing metric. Every read and write goes straight to the
 * metadata statement; nothing is cached here.
 */
package kd.bos.eye.api.appha.helper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 应用健康指标配置（表 t_monitor_health_indicator）：指标（ES指标索引中的字段名）的最新值大于阈值即为节点异常。
 * 监控库配置好后写入库里还没有的默认指标。
 */
public class HealthIndicatorConfigHelper {

    private static final Log log = LogFactory.getLog(HealthIndicatorConfigHelper.class);

    private static final String TABLE = "t_monitor_health_indicator";

    /**
     * 默认指标及阈值：CPU负载(%)大于80；微服务状态大于10（繁忙40、过载100）；发生OOM
     */
    private static final Map<String, String> DEFAULT_INDICATORS = new LinkedHashMap<>(4);

    static {
        // Values are kept as strings and parsed with Double.valueOf at insert time; the
        // LinkedHashMap keeps this seeding order.
        DEFAULT_INDICATORS.put("kd.metrics.jvm.system.cpuLoadAvg.mean", "80");
        DEFAULT_INDICATORS.put("kd.metrics.mservice.nodehealth", "10");
        DEFAULT_INDICATORS.put("kd.metrics.jvm.oom", "0");
    }

    public static void initIndicatorConfigs() {
        // Seeding is skipped entirely when DBHelper reports no configured database.
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        for (Map.Entry<String, String> indicator : DEFAULT_INDICATORS.entrySet()) {
            try {
                // An existing row is left untouched, so thresholds changed through the save
                // endpoint survive later calls; only missing defaults are inserted.
                if (getIndicator(indicator.getKey()) != null) {
                    continue;
                }
                List<Object> params = new ArrayList<>(5);
                // Parameters follow the column order fid, fmetric, fthreshold, fenable,
                // fupdatetime, and new defaults are stored enabled as "1".
                Collections.addAll(params, DB.genStringId(TABLE), indicator.getKey(), Double.valueOf(indicator.getValue()), "1", LocalDateTime.now());
                DBRequest dbRequest = new DBRequest();
                dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into " + TABLE
                        + "(fid,fmetric,fthreshold,fenable,fupdatetime) values(?,?,?,?,?)", params));
                MetadataFactory.getStatement().executeInsert(dbRequest);
            } catch (Exception e) {
                // A failure on one metric is only logged, and the loop goes on with the next
                // default.
                log.warn("HealthIndicatorConfigHelper initIndicatorConfigs error, metric:" + indicator.getKey(), e);
            }
        }
    }

    /**
     * 所有指标配置：metric, threshold, enable
     */
    public static List<Map<String, Object>> getIndicators() {
        return query("select fmetric,fthreshold,fenable from " + TABLE + " order by fmetric", new ArrayList<>());
    }

    public static Map<String, Object> getIndicator(String metric) {
        List<Object> params = new ArrayList<>(1);
        params.add(metric);
        List<Map<String, Object>> list = query("select fmetric,fthreshold,fenable from " + TABLE + " where fmetric=?", params);
        // Returns the first matching row, or null when the metric has no row; the config handler
        // relies on this null to reject unknown metrics.
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean updateIndicator(String metric, double threshold, boolean enable) {
        List<Object> params = new ArrayList<>(4);
        Collections.addAll(params, threshold, enable, LocalDateTime.now(), metric);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update " + TABLE
                + " set fthreshold=?,fenable=?,fupdatetime=? where fmetric=?", params));
        // True when at least one row was updated, false when the metric has no row.
        return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
    }

    private static List<Map<String, Object>> query(String sql, List<Object> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<Map<String, Object>> list = new ArrayList<>(results.size());
        for (Result row : results) {
            Map<String, Object> indicator = new LinkedHashMap<>(4);
            indicator.put("metric", row.getString("fmetric"));
            // Thresholds are read as strings and parsed, so each returned map holds a double.
            indicator.put("threshold", Double.parseDouble(row.getString("fthreshold")));
            // enable is true only for a stored "1"; any other stored value reads as disabled.
            indicator.put("enable", "1".equals(row.getString("fenable")));
            list.add(indicator);
        }
        return list;
    }
}
