/*
 * Reads and writes the unified configuration rows of the current cluster in the monitor database,
 * and falls back to the built-in defaults. Every query is QUERY_SQL scoped by cluster name plus
 * extra conditions, and the private query method turns each result row into a ConfigEntity.
 * initConfigToDb seeds missing default keys at version 1, updateConfigToDb overwrites a value and
 * raises its version and update time, and getLatestModifyConfig finds rows changed within a recent
 * window. getValueByKey returns the default when the database is not configured or the query
 * fails.
 */
package kd.bos.eye.config.custom;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 统一配置的数据库读写，表 t_monitor_unified_config，按集群区分
 */
public class ConfigDbHelper {

    private static final Log log = LogFactory.getLog(ConfigDbHelper.class);

    /**
     * Binds the cluster name as its only parameter, and callers append conditions that begin with
     * " and".
     */
    private static final String QUERY_SQL = "select fid,fclustername,fkey,fvalue,fmodule,fversion,fisshow,fdescription,fupdatetime"
            + " from t_monitor_unified_config where fclustername=?";

    /**
     * 配置值：库中有则取库中的值，否则取默认配置
     */
    public static String getValueByKey(String key) {
        String def = null;
        // The loop does not stop at a match, so if a key appears twice in the defaults, the last
        // entry's value is used. A key with no default gets null.
        for (ConfigInfo configInfo : DefaultConfig.DEFAULT_CONFIG_LIST) {
            if (configInfo.getKey().equals(key)) {
                def = configInfo.getValue();
            }
        }
        return getValueByKey(key, def);
    }

    public static String getValueByKey(String key, String def) {
        try {
            // A null from the database (no database, no row, or a null value in the row) selects
            // the default.
            String value = getValueByKeyFromDB(key);
            return value != null ? value : def;
        } catch (Exception e) {
            log.warn("ConfigDbHelper getValueByKey error, key:" + key, e);
            return def;
        }
    }

    /**
     * 库中的配置值，未配置监控库或无此配置时为 null
     */
    public static String getValueByKeyFromDB(String key) {
        // Without a configured monitor database, no query is made.
        if (!DBHelper.dbIsConfigured()) {
            return null;
        }
        ConfigEntity configEntity = getConfigEntityByKey(key);
        return configEntity == null ? null : configEntity.getValue();
    }

    /**
     * 把默认配置中库里还没有的写入库
     */
    public static void initConfigToDb() {
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        for (ConfigInfo configInfo : DefaultConfig.DEFAULT_CONFIG_LIST) {
            try {
                // An existing row is left untouched, so a value changed in the database survives
                // later calls, and a second run inserts nothing new.
                if (getConfigEntityByKey(configInfo.getKey()) != null) {
                    continue;
                }
                // Parameters follow the column order of the insert: id, cluster, key, value,
                // module number, version, show flag, description, update time.
                List<Object> params = new ArrayList<>(9);
                params.add(DB.genStringId("t_monitor_unified_config"));
                params.add(Instance.getClusterName());
                params.add(configInfo.getKey());
                params.add(configInfo.getValue());
                params.add(configInfo.getModule().getNumber());
                // New rows start at version 1, and updateConfigToDb raises it by one on each
                // change.
                params.add(1);
                params.add(configInfo.getIsShow());
                params.add(configInfo.getDescription());
                params.add(LocalDateTime.now());
                DBRequest dbRequest = new DBRequest();
                dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_unified_config"
                        + "(fid,fclustername,fkey,fvalue,fmodule,fversion,fisshow,fdescription,fupdatetime) values(?,?,?,?,?,?,?,?,?)", params));
                MetadataFactory.getStatement().executeInsert(dbRequest);
            } catch (Exception e) {
                log.warn("ConfigDbHelper initConfigToDb error, key:" + configInfo.getKey(), e);
            }
        }
    }

    /**
     * 修改配置值，版本号加一
     */
    public static boolean updateConfigToDb(UnifiedConfigManager.ConfigParam configParam) {
        // Exceptions from the statement reach the caller. A false result means no row of this
        // cluster has the key, because nothing is inserted here.
        List<Object> params = new ArrayList<>(4);
        params.add(configParam.getValue());
        params.add(LocalDateTime.now());
        // Parameter order follows the placeholders: value, update time, then the cluster and key
        // of the where clause.
        params.add(Instance.getClusterName());
        params.add(configParam.getKey());
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_unified_config set fvalue=?,fversion=fversion+1,fupdatetime=?"
                + " where fclustername=? and fkey=?", params));
        return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
    }

    /**
     * 最近 minutes 分钟内修改过的配置
     */
    public static List<ConfigEntity> getLatestModifyConfig(int minutes) {
        List<Object> params = new ArrayList<>(2);
        params.add(Instance.getClusterName());
        // The cutoff comes from this JVM's clock, e.g. minutes 5 at 10:00 selects rows updated at
        // or after 09:55.
        params.add(LocalDateTime.now().minusMinutes(minutes));
        return query(QUERY_SQL + " and fupdatetime>=?", params);
    }

    /**
     * 按 key(模糊) 和 module 查询，均可为空
     */
    public static List<ConfigEntity> getConfigsByKey(String key, String module) {
        List<Object> params = new ArrayList<>(3);
        params.add(Instance.getClusterName());
        // Rows with fisshow 0 are left out of this search.
        String sql = QUERY_SQL + " and fisshow<>0";
        if (key != null && !key.isEmpty()) {
            sql += " and fkey like ?";
            // The key may match anywhere in fkey, e.g. key "dump" finds every key containing dump.
            // A % or _ inside key keeps its LIKE meaning.
            params.add("%" + key + "%");
        }
        if (module != null && !module.isEmpty()) {
            sql += " and fmodule=?";
            params.add(module);
        }
        return query(sql, params);
    }

    /**
     * Returns the first row of the cluster with exactly this key, or null when there is none.
     */
    public static ConfigEntity getConfigEntityByKey(String key) {
        List<Object> params = new ArrayList<>(2);
        params.add(Instance.getClusterName());
        params.add(key);
        List<ConfigEntity> list = query(QUERY_SQL + " and fkey=?", params);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns every row of the cluster whose fisshow is not 0, with no key or module filter.
     */
    public static List<ConfigEntity> getAllShowConfigs() {
        return getConfigsByKey(null, null);
    }

    /**
     * Returns all rows of the cluster, hidden ones included.
     */
    public static List<ConfigEntity> getAllConfigs() {
        List<Object> params = new ArrayList<>(1);
        params.add(Instance.getClusterName());
        return query(QUERY_SQL, params);
    }

    private static List<ConfigEntity> query(String sql, List<Object> params) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        // Each column is read as a string, and fversion and fisshow are parsed to int, so a null
        // or non-numeric value there throws NumberFormatException.
        List<ConfigEntity> list = new ArrayList<>(results.size());
        for (Result row : results) {
            String updateTime = row.getString("fupdatetime");
            list.add(new ConfigEntity(row.getString("fid"), row.getString("fclustername"), row.getString("fkey"),
                    row.getString("fvalue"), row.getString("fmodule"), Integer.parseInt(row.getString("fversion")),
                    Integer.parseInt(row.getString("fisshow")), row.getString("fdescription"),
                    updateTime == null ? null : Timestamp.valueOf(updateTime).toLocalDateTime()));
        }
        return list;
    }
}
