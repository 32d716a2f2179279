package kd.bos.eye.api.dashboard.metrics.query.sessions;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;

/**
 * <p>
 * 在线用户数收集类
 * </p>
 *
 */
public class OnlineSessionCollector {
    private static final Log logger = LogFactory.getLog(OnlineSessionCollector.class);
    /**
     * Holds the last value per cache key, so each gauge reads the cache at most once per
     * LIMIT_INTERVAL_SECONDS.
     */
    private static ConcurrentHashMap<String, LastRecord> recordMap = new ConcurrentHashMap<>();
    private static long LIMIT_INTERVAL_SECONDS = 2;
    private static final String TOTAL_NAME = "kd.metrics.onlineSession.total";
    private static final String WEB_NAME = "kd.metrics.onlineSession.web";
    private static final String MOBILE_NAME = "kd.metrics.onlineSession.mobile";
    private static final String COLLECT_ENABLE = "monitor.onlinesession.collect.enable";
    public static final String ONLINE_NUM_ANY = "svc:login:onlineUserNum:any";
    public static final String ONLINE_NUM_WEB = "svc:login:onlineUserNum:web";
    public static final String ONLINE_NUM_MOBILE = "svc:login:onlineUserNum:mobile";
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

    /**
     * Only the elected master registers the gauges, so online counts are reported by one node.
     * Losing mastership removes all three gauges.
     */
    public static void start() {
        Elector elector = ElectFactory.getElector("OnlineSessionCollectElect");
        elector.registerListener(new ElectorListener() {

            @Override
            public void notifyMaster() {
                registerOnlineMetrics();
            }

            @Override
            public void notifyLostMaster() {
                removeGauge(TOTAL_NAME);
                removeGauge(WEB_NAME);
                removeGauge(MOBILE_NAME);
            }
        });
        elector.start();
    }

    /**
     * Gauges are evaluated lazily; each read goes through collect and its throttle.
     */
    public static void registerOnlineMetrics(){
        // 注册gauge
        MetricSystem.registerGauge(TOTAL_NAME, () -> collect(ONLINE_NUM_ANY));
        MetricSystem.registerGauge(WEB_NAME, () -> collect(ONLINE_NUM_WEB));
        MetricSystem.registerGauge(MOBILE_NAME, () -> collect(ONLINE_NUM_MOBILE));
    }

    private static int collectFromDb(String onlineType) {
        String sql = "select fclient, count(*) as num from t_bas_session_history where flogouttime is null group by fclient";
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        Map<String, Integer> countMap = new HashMap<>(3);
        for (Account account : accounts) {
            RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
            try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
                DB.query(DBRoute.of("sys"), sql, new Object[0], (ResultSet rs) -> {
                    while (rs.next()) {
                        String client = rs.getString("fclient");
                        int num = rs.getInt("num");
                        countMap.compute(client, (k ,v) -> v == null ? num : v + num);
                        countMap.compute("total", (k ,v) -> v == null ? num : v + num);

                    }
                    return null;
                });
            } catch (Exception e) {
                logger.info("Collect metrics of onlineSession count from DB. Error: ", e);
            }
        }
        return countMap.get(onlineType) == null ? 0 : countMap.get(onlineType);
    }

    /**
     * Sums the per-account counters stored under "<type>_<accountId>". Missing entries and the
     * literal string "null" are skipped. A non-numeric value throws NumberFormatException out of
     * the gauge read.
     */
    private static int collectFromCache(String onlineType) {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        int count = 0;
        for (Account account : accounts) {
            String key = onlineType + "_" + account.getAccountId();
            Object val = CACHE.get(key);
            if (val == null || "null".equals(val)) {
                continue;
            }
            count += Integer.parseInt(String.valueOf(val));
        }
        return count;
    }

    private static int collect(String key) {
        // Only the exact value "false" disables collection; an unset or any other value keeps it
        // on.
        if ("false".equals(System.getProperty(COLLECT_ENABLE, "true"))) {
            //未开启采集，直接返回0
            return 0;
        }
        int val;
        long currentTime = System.currentTimeMillis();
        LastRecord last = recordMap.get(key);
        // A refresh happens on the first read of a key, or once 2000 ms or more have passed.
        // Example: refreshed at t=0, a read at t=1500 returns the stored value and a read at
        // t=2000 reads the cache again.
        boolean needRefresh = last == null || (currentTime - last.lastTimestamp >= LIMIT_INTERVAL_SECONDS * 1000);
        if (needRefresh) {
            val = collectFromCache(key);
            // 仅在重新采集时刷新时间戳，否则频繁读取会使缓存值永不更新
            recordMap.put(key, new LastRecord(currentTime, val));
        } else {
            val = last.val;
        }
        return val;
    }

    /**
     * Clears the whole throttle map, not only the entry for this name. After mastership is
     * regained, the first read of each gauge goes to the cache.
     */
    private static void removeGauge(String name) {
        recordMap.clear();
        if (MetricSystem.remove(name)) {
            logger.info("OnlineSessionCollectElect notifyLostMaster:The metrics name {} has been remove.", name);
        }
    }

    private static class LastRecord {
        private long lastTimestamp;
        private int val;

        public LastRecord(long lastTimestamp, int val) {
            this.lastTimestamp = lastTimestamp;
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        public void setVal(int val) {
            this.val = val;
        }

        public long getLastTimestamp() {
            return lastTimestamp;
        }

        public void setLastTimestamp(long lastTimestamp) {
            this.lastTimestamp = lastTimestamp;
        }
    }
}
