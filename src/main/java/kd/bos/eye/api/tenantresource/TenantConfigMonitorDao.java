/*
 * Stores per-tenant resource-balancing settings in three monitor tables, one per kind of setting,
 * and reads them back through three in-memory maps. Reads go through getTenantConfig, which loads
 * all three tables into the maps on first use and then merges a tenant row with the default tenant
 * weight/priority and the default resource queue settings. The query, insert and update methods
 * each build their SQL with the static builders and send it as a DBRequest through
 * MetadataFactory's statement. Writes go straight to the database and do not touch the maps, so
 * callers call initCache afterwards to see their changes.
 */
package kd.bos.eye.api.tenantresource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.DBRequest.InsertRequest;
import kd.bos.government.metadata.db.DBRequest.QueryRequest;
import kd.bos.government.metadata.db.DBRequest.UpdateRequest;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.quota.ResourceConfigManage;
import kd.bos.resource.balancer.quota.config.TenantConfigDao;
import kd.bos.resource.balancer.quota.config.TenantConfigInfo;

/**
 * Cache-backed tenant configuration store; an instance owns its own maps, so the cache of one
 * instance is not refreshed by writes made through another.
 */
public class TenantConfigMonitorDao implements TenantConfigDao {

    private static final Log LOGGER = LogFactory.getLog(TenantConfigMonitorDao.class);

    /**
     * Tenant rows hold id, resource name, account id, weight, priority and max queue size, in that
     * positional order, which the insert relies on.
     */
    private static final String TENANT_CONFIG_TABLE = "t_monitor_multitenant_tc";
    private static final String TENANT_WEIGHT_PRIORITY_TABLE = "t_monitor_multitenant_twp";
    private static final String RESOURCE_QUEUE_CONFIG_TABLE = "t_monitor_multitenant_rqc";

    /**
     * Keyed by resource name concatenated with account id with no separator, exactly as built in
     * initCache and getTenantConfig; both must keep the same form or lookups miss.
     */
    private Map<String, TenantConfigInfo> configInfoMap = new ConcurrentHashMap<>(16);
    /**
     * Default weight/priority per account id; also filled lazily with constructor defaults for
     * accounts that have no row.
     */
    private Map<String, TenantWeightPriority> tenantWeightMap = new ConcurrentHashMap<>(16);
    /**
     * Default queue settings per resource name; also filled lazily from ResourceConfigManage for
     * resources that have no row.
     */
    private Map<String, ResourceQueueConfig> resourceQueueConfigMap = new ConcurrentHashMap<>(16);

    /**
     * Set after the first initCache so getTenantConfig loads only once; stays true even when the
     * database load was skipped.
     */
    private boolean isInitCache = false;

    /**
     * Rebuilds all three maps from scratch; clearing first drops entries deleted from the tables
     * and lazily created defaults.
     */
    public void initCache() {
        configInfoMap.clear();
        tenantWeightMap.clear();
        resourceQueueConfigMap.clear();
        // When the system property is not exactly "true" the maps stay empty and every later read
        // is built from defaults.
        if (queryDbEnable()) {
            List<TenantConfigInfo> configInfoList = getTenantConfigFromDB();
            configInfoList.forEach((tenantConfigInfo) -> {
                        // A later row with the same resource-plus-account key replaces an earlier
                        // one, so the last row returned wins.
                        TenantConfigInfo info = configInfoMap
                                .put(tenantConfigInfo.getResourceName() + tenantConfigInfo.getAccountId(), tenantConfigInfo);
                    }
            );

            List<TenantWeightPriority> tenantWeightList = getTenantWeightPriority();
            tenantWeightList.forEach(tenantWeightPriority -> {
                TenantWeightPriority priority = tenantWeightMap.put(tenantWeightPriority.getAccountId(), tenantWeightPriority);
            });

            List<ResourceQueueConfig> resourceConfigList = getResourceQueueConfig();
            resourceConfigList.forEach(res -> {
                ResourceQueueConfig config = resourceQueueConfigMap.put(res.getResourceName(), res);
            });
        }
        // Marked done even when nothing was loaded, so a disabled or empty load is not retried
        // until initCache is called again.
        isInitCache = true;
    }

    /**
     * Exact, case-sensitive match on "true"; an unset property or "TRUE" disables database
     * loading.
     */
    private boolean queryDbEnable() {
        return "true".equals(System.getProperty("bos.multiTenant.resource.balance.enable"));
    }

    private TenantConfigInfo getTenantConfigInfoFromCache(String key) {
        return configInfoMap.get(key);
    }

    /**
     * A miss stores a new TenantWeightPriority built only from the account id, so repeated misses
     * return the same cached object.
     */
    private TenantWeightPriority getTenantWeightPriorityFromCache(String key) {
        TenantWeightPriority weightPriority = tenantWeightMap
                .computeIfAbsent(key, (k) -> new TenantWeightPriority(k));
        return weightPriority;
    }

    /**
     * A miss stores defaults taken from ResourceConfigManage for that resource, which are then
     * reused until the next initCache.
     */
    private ResourceQueueConfig getResourceQueueConfigFromCache(String key) {
        ResourceQueueConfig resourceConfig = resourceQueueConfigMap.computeIfAbsent(key, (k) ->
                new ResourceQueueConfig(k, ResourceConfigManage.getResourceMaxQueueSize(k),
                        ResourceConfigManage.getResourceMinProportion(k))
        );
        return resourceConfig;
    }

    /**
     * Builds a positional UPDATE; for example table t, fields {fweight, fpriority}, filter {fid}
     * gives "update t set fweight= ?,fpriority= ? where fid = ?", so parameters go in update-field
     * order followed by filter values.
     */
    private static String buildUpdateSql(String tableName, String[] updateFields, String[] filterFields) {
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("update ").append(tableName).append(" ");
        int updateSize = updateFields.length;
        for (int i = 0; i < updateSize; i++) {
            if (i == 0) {
                updateSql.append("set ");
            }
            updateSql.append(updateFields[i]).append("= ?");
            if (i != updateSize - 1) {
                updateSql.append(",");
            }
        }
        updateSql.append(" where ");
        int filterSize = filterFields.length;
        for (int i = 0; i < filterSize; i++) {
            updateSql.append(filterFields[i]).append(" = ?");
            if (i != filterSize - 1) {
                updateSql.append(" and ");
            }
        }
        return updateSql.toString();
    }

    /**
     * Builds an INSERT with no column list, e.g. size 4 gives "insert into t values( ?,?,?,?)", so
     * the parameters must match the table's column order and count.
     */
    private static String buildInsertSql(String tableName, int filedSize) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("insert into ").append(tableName).append(" values( ");
        for (int i = 0; i < filedSize; i++) {
            if (i == filedSize-1) {
                insertSql.append("?)");
            } else {
                insertSql.append("?,");
            }
        }
        return insertSql.toString();
    }

    /**
     * For example fields {fid, faccountid} with filter {faccountid} give "select fid,faccountid
     * from t where faccountid = ?"; a null or empty filter array leaves out the WHERE clause and
     * selects every row.
     */
    private static String buildQuerySql(String tableName, String[] queryFields, String[] filterFields) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select ");
        int querySize = queryFields.length;
        for (int i = 0; i < querySize; i++) {
            querySql.append(queryFields[i]);
            if (i != querySize - 1) {
                querySql.append(",");
            }
        }
        querySql.append(" from ").append(tableName);

        if (filterFields != null && filterFields.length > 0) {
            int filterSize = filterFields.length;
            querySql.append(" where ");
            for (int i = 0; i < filterSize; i++) {
                querySql.append(filterFields[i]).append(" = ?");
                if (i != filterSize - 1) {
                    querySql.append(" and ");
                }
            }
        }
        return querySql.toString();
    }

    /**
     * Returns the cached tenant row for this resource and account, or a new one built from the
     * defaults, and replaces non-positive values with defaults.
     */
    public TenantConfigInfo getTenantConfig(String resourceName, String accountId) {
        // Lazy load on the first read, so callers need not call initCache beforehand.
        if (!isInitCache) {
            initCache();
        }
        String key = resourceName + accountId;
        TenantConfigInfo info = getTenantConfigInfoFromCache(key);
        // The new object is not put into configInfoMap, so each miss builds a fresh instance.
        if (info == null) {
            info = new TenantConfigInfo(resourceName, accountId);

            TenantWeightPriority defaultTenant = getTenantWeightPriorityFromCache(accountId);
            ResourceQueueConfig defaultResource = getResourceQueueConfigFromCache(resourceName);
            info.setWeight(defaultTenant.getWeight());
            info.setPriority(defaultTenant.getPriority());
            info.setMaxQueueSize(defaultResource.getMaxQueueSize());
            info.setMinProportion(defaultResource.getMinProportion());

        }
        // Weight and priority are repaired together: if either is zero or negative, both come from
        // the account default. A cached object is changed in place, so the map keeps the repaired
        // values.
        if (info.getWeight() <= 0 || info.getPriority() <= 0) {
            TenantWeightPriority defaultTenant = getTenantWeightPriorityFromCache(accountId);
            info.setWeight(defaultTenant.getWeight());
            info.setPriority(defaultTenant.getPriority());
        }
        // Likewise, max queue size and min proportion are replaced together. Rows read from the
        // tenant table never set min proportion, so this branch replaces it whenever the
        // constructor leaves it at zero or below.
        if (info.getMaxQueueSize() <= 0 || info.getMinProportion() <= 0) {
            ResourceQueueConfig defaultResource = getResourceQueueConfigFromCache(resourceName);
            info.setMaxQueueSize(defaultResource.getMaxQueueSize());
            info.setMinProportion(defaultResource.getMinProportion());
        }
        return info;
    }

    /**
     * Reads one tenant row straight from the database, bypassing the cache; returns null when no
     * database is configured, no row matches, or the query or parsing fails, since exceptions are
     * only logged.
     */
    public TenantConfigInfo getTenantConfigFromDB(String resourceName, String accountId) {
        if (!DBHelper.dbIsConfigured()) {
            return null;
        }
        TenantConfigInfo info = null;

        String sql = buildQuerySql(TENANT_CONFIG_TABLE, new String[]{"fid", "fresourcename", "faccountid", "fweight", "fpriority", "fmaxqueuesize"},
                new String[]{"fresourcename", "faccountid"});

        List<Object> params = new ArrayList<>(2);
        params.add(resourceName);
        params.add(accountId);
        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new QueryRequest(sql, params));
            List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
            // Only the first matching row is used if several share the same resource and account.
            if (!results.isEmpty()) {
                Result result = results.get(0);
                info = new TenantConfigInfo(result.getString("fresourcename"), result.getString("faccountid"));
                info.setId(Long.parseLong(result.getString("fid")));
                info.setWeight(Integer.parseInt(result.getString("fweight")));
                info.setPriority(Integer.parseInt(result.getString("fpriority")));
                info.setMaxQueueSize(Integer.parseInt(result.getString("fmaxqueuesize")));
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }

        return info;
    }

    /**
     * Returns all tenant rows for one resource; a failure part-way is logged and the rows parsed
     * before it are still returned.
     */
    public List<TenantConfigInfo> getTenantConfigFromDB(String resourceName) {
        if (!DBHelper.dbIsConfigured()) {
            return Collections.EMPTY_LIST;
        }
        String sql = buildQuerySql(TENANT_CONFIG_TABLE, new String[]{"fid", "fresourcename", "faccountid", "fweight", "fpriority", "fmaxqueuesize"},
                new String[]{"fresourcename"});

        List<Object> params = new ArrayList<>(1);
        List<TenantConfigInfo> list = new ArrayList<>(16);
        params.add(resourceName);
        try {
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new QueryRequest(sql, params));
            List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
            for (Result row : result) {
                TenantConfigInfo info = new TenantConfigInfo(row.getString("fresourcename"), row.getString("faccountid"));
                info.setId(Long.parseLong(row.getString("fid")));
                info.setWeight(Integer.parseInt(row.getString("fweight")));
                info.setPriority(Integer.parseInt(row.getString("fpriority")));
                info.setMaxQueueSize(Integer.parseInt(row.getString("fmaxqueuesize")));
                list.add(info);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }

        return list;
    }

    /**
     * Loads every tenant row with no filter; initCache depends on it, and it returns an empty list
     * when no database is configured.
     */
    public List<TenantConfigInfo> getTenantConfigFromDB() {
        if (!DBHelper.dbIsConfigured()) {
            return Collections.EMPTY_LIST;
        }
        List<TenantConfigInfo> list = new ArrayList<>(16);
        try {
            String sql = buildQuerySql(TENANT_CONFIG_TABLE, new String[]{"fid", "fresourcename", "faccountid", "fweight", "fpriority", "fmaxqueuesize"},
                    new String[]{});
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new QueryRequest(sql, new ArrayList<>()));
            List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
            for (Result row : result) {
                TenantConfigInfo info = new TenantConfigInfo(row.getString("fresourcename"), row.getString("faccountid"));
                info.setId(Long.parseLong(row.getString("fid")));
                info.setWeight(Integer.parseInt(row.getString("fweight")));
                info.setPriority(Integer.parseInt(row.getString("fpriority")));
                info.setMaxQueueSize(Integer.parseInt(row.getString("fmaxqueuesize")));
                list.add(info);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }

        return list;
    }

    /**
     * Unlike the list variant, always returns a value: the database row when there is one,
     * otherwise ResourceConfigManage defaults.
     */
    public ResourceQueueConfig getResourceQueueConfig(String resourceName) {
        ResourceQueueConfig config = null;
        if (!DBHelper.dbIsConfigured()) {
            return new ResourceQueueConfig(resourceName, ResourceConfigManage.getResourceMaxQueueSize(resourceName),
                    ResourceConfigManage.getResourceMinProportion(resourceName));
        }

        String sql = buildQuerySql(RESOURCE_QUEUE_CONFIG_TABLE, new String[]{"fid", "fresourcename", "fmaxqueuesize", "fminproportion"},
                new String[]{"fresourcename"});
        DBRequest dbRequest = new DBRequest();
        List<Object> params = new ArrayList<>(1);
        params.add(resourceName);
        try {
            dbRequest.setQueryRequest(new QueryRequest(sql, params));
            List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
            if (!results.isEmpty()) {
                Result result = results.get(0);
                config = new ResourceQueueConfig(result.getString("fresourcename"),
                        Integer.parseInt(result.getString("fmaxqueuesize")),
                        Integer.parseInt(result.getString("fminproportion")));
                config.setId(Long.parseLong(result.getString("fid")));
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
        // Covers a missing row and a failed query or number parse alike.
        if (config == null) {
            config = new ResourceQueueConfig(resourceName, ResourceConfigManage.getResourceMaxQueueSize(resourceName),
                    ResourceConfigManage.getResourceMinProportion(resourceName));
        }
        return config;
    }

    /**
     * Loads every resource queue row for initCache; an empty list when no database is configured.
     */
    public List<ResourceQueueConfig> getResourceQueueConfig() {
        if (!DBHelper.dbIsConfigured()) {
            return Collections.EMPTY_LIST;
        }
        List<ResourceQueueConfig> list = new ArrayList<>(16);
        try {
            String sql = buildQuerySql(RESOURCE_QUEUE_CONFIG_TABLE, new String[]{"fid", "fresourcename", "fmaxqueuesize", "fminproportion"},
                    new String[]{});
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new QueryRequest(sql, new ArrayList<>()));
            List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
            for (Result row : result) {
                ResourceQueueConfig config = new ResourceQueueConfig(row.getString("fresourcename"),
                        Integer.parseInt(row.getString("fmaxqueuesize")),
                        Integer.parseInt(row.getString("fminproportion")));
                config.setId(Long.parseLong(row.getString("fid")));
                list.add(config);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return list;
    }

    /**
     * Never returns null; an unconfigured database, a missing row or an error all give a
     * TenantWeightPriority built from the account id alone.
     */
    public TenantWeightPriority getTenantWeightPriority(String accountId) {
        if (!DBHelper.dbIsConfigured()) {
            return new TenantWeightPriority(accountId);
        }
        TenantWeightPriority weightPriority = null;

        String sql = buildQuerySql(TENANT_WEIGHT_PRIORITY_TABLE, new String[]{"fid", "faccountid", "fweight", "fpriority"},
                new String[]{"faccountid"});
        DBRequest dbRequest = new DBRequest();
        List<Object> params = new ArrayList<>(1);
        params.add(accountId);
        try {
            dbRequest.setQueryRequest(new QueryRequest(sql, params));
            List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
            if (!results.isEmpty()) {
                Result result = results.get(0);
                weightPriority = new TenantWeightPriority(result.getString("faccountid"));
                weightPriority.setId(Long.parseLong(result.getString("fid")));
                weightPriority.setWeight(Integer.parseInt(result.getString("fweight")));
                weightPriority.setPriority(Integer.parseInt(result.getString("fpriority")));
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }

        // The fallback uses the requested account id, not a value read from the database.
        if (weightPriority == null) {
            weightPriority = new TenantWeightPriority(accountId);
        }
        return weightPriority;
    }

    /**
     * Loads every default weight/priority row for initCache; an empty list when no database is
     * configured.
     */
    public List<TenantWeightPriority> getTenantWeightPriority() {
        if (!DBHelper.dbIsConfigured()) {
            return Collections.EMPTY_LIST;
        }
        List<TenantWeightPriority> list = new ArrayList<>(16);
        try {
            String sql = buildQuerySql(TENANT_WEIGHT_PRIORITY_TABLE, new String[]{"fid", "faccountid", "fweight", "fpriority"},
                    new String[]{});
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new QueryRequest(sql, new ArrayList<>()));
            List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
            for (Result row : result) {
                TenantWeightPriority tenantWeightPriority = new TenantWeightPriority(row.getString("faccountid"));
                tenantWeightPriority.setId(Long.parseLong(row.getString("fid")));
                tenantWeightPriority.setWeight(Integer.parseInt(row.getString("fweight")));
                tenantWeightPriority.setPriority(Integer.parseInt(row.getString("fpriority")));
                list.add(tenantWeightPriority);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return list;
    }

    /**
     * Inserts or updates depending on whether the object already carries an id; null input or an
     * unconfigured database is ignored, but database errors are not caught and reach the caller.
     */
    public void saveTenantConfig(TenantConfigInfo info) {
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        if (info == null) {
            return;
        }
        // A non-null id means the row already exists and is updated by fid.
        if (info.getId() != null) {
            updateTenantConfig(info);
            return;
        }
        // The generated id is written back into the caller's object before the insert, so a second
        // save of the same object becomes an update.
        info.setId(ID.genLongId());
        List<Object> paramList = new ArrayList<>(6);
        Collections.addAll(paramList, info.getId(), info.getResourceName(), info.getAccountId(), info.getWeight()
                , info.getPriority(), info.getMaxQueueSize());
        // Six placeholders match the six parameters above, which follow the tenant table's column
        // order.
        String sql = buildInsertSql(TENANT_CONFIG_TABLE, 6);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);

    }

    /**
     * Changes only weight, priority and max queue size for the row with this id; it checks neither
     * the database setting nor null input.
     */
    public void updateTenantConfig(TenantConfigInfo info) {
        String updateSql = buildUpdateSql(TENANT_CONFIG_TABLE, new String[]{"fweight", "fpriority", "fmaxqueuesize"},
                new String[]{"fid"});
        List<Object> paramList = new ArrayList<>(4);
        Collections.addAll(paramList, info.getWeight(), info.getPriority(), info.getMaxQueueSize(), info.getId());
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);

    }

    /**
     * Same insert-or-update rule as saveTenantConfig, applied to the per-account default table.
     */
    public void saveDefaultTenantConfig(TenantWeightPriority tenantWeightPriority) {
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        if (tenantWeightPriority == null) {
            return;
        }
        if (tenantWeightPriority.getId() != null) {
            updateDefaultTenantConfig(tenantWeightPriority);
            return;
        }
        // Parameters are id, account id, weight and priority, matching the four placeholders and
        // the column order.
        tenantWeightPriority.setId(ID.genLongId());
        List<Object> paramList = new ArrayList<>(4);
        Collections.addAll(paramList, tenantWeightPriority.getId(), tenantWeightPriority.getAccountId(), tenantWeightPriority.getWeight()
                , tenantWeightPriority.getPriority());
        String sql = buildInsertSql(TENANT_WEIGHT_PRIORITY_TABLE, 4);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);

    }

    /**
     * Rewrites weight and priority for the row found by id; the account id is not changed.
     */
    public void updateDefaultTenantConfig(TenantWeightPriority tenantWeightPriority) {
        String updateSql = buildUpdateSql(TENANT_WEIGHT_PRIORITY_TABLE, new String[]{"fweight", "fpriority"},
                new String[]{"fid"});
        List<Object> paramList = new ArrayList<>(3);
        Collections.addAll(paramList, tenantWeightPriority.getWeight(), tenantWeightPriority.getPriority(), tenantWeightPriority.getId());
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Same insert-or-update rule for the per-resource default queue settings; the parameters
     * follow the column order id, name, max queue size, min proportion.
     */
    public void saveDefaultResourceQueueConfig(ResourceQueueConfig config) {
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        if (config == null) {
            return;
        }
        if (config.getId() != null) {
            updateDefaultResourceQueueConfig(config);
            return;
        }
        config.setId(ID.genLongId());
        List<Object> paramList = new ArrayList<>(4);

        Collections.addAll(paramList, config.getId(), config.getResourceName(), config.getMaxQueueSize()
                , config.getMinProportion());
        String sql = buildInsertSql(RESOURCE_QUEUE_CONFIG_TABLE, 4);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);

    }

    /**
     * Rewrites max queue size and min proportion for the row found by id; the resource name is
     * left as stored.
     */
    public void updateDefaultResourceQueueConfig(ResourceQueueConfig config) {
        String updateSql = buildUpdateSql(RESOURCE_QUEUE_CONFIG_TABLE, new String[]{"fmaxqueuesize", "fminproportion"},
                new String[]{"fid"});
        List<Object> paramList = new ArrayList<>(3);
        Collections.addAll(paramList, config.getMaxQueueSize(), config.getMinProportion(), config.getId());
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new UpdateRequest(updateSql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }
}
