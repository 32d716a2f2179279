// Stand-in for the platform's kd.bos.db.temptable.pk.stats.PKTempTableStats: counts of the PK temp-table pool of this node.
package kd.bos.db.temptable.pk.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTablePool;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

public class PKTempTableStats {

    /** tables idle in the pool, not checked out */
    public static int getUncheck() {
        return PKTempTablePool.IDLE.size();
    }

    /** lent tables held longer than db.pktemp.timeout_minute */
    public static long getTimeout() {
        long limit = System.currentTimeMillis() - PKTempTableConfig.getTimeoutMinute() * 60_000L;
        return PKTempTablePool.LENT.values().stream().filter(v -> v[0] < limit).count();
    }

    public static int getUnRelease() {
        return PKTempTablePool.LENT.size();
    }

    public static long getBorrowed() {
        return PKTempTablePool.BORROWED.get();
    }

    public static long getReleased() {
        return PKTempTablePool.RELEASED.get();
    }

    public static long getUsedInPool() {
        return PKTempTablePool.LENT.values().stream().filter(v -> v[1] == 1).count();
    }

    public static int getPoolTotal() {
        return PKTempTablePool.POOL_TOTAL.get();
    }

    /** temp tables registered in t_pktemp_instance, per account and node */
    public static List<Map<String, Object>> getPKTempInstanceInDB() {
        List<Map<String, Object>> instances = new ArrayList<>();
        for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
            RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
            try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
                DB.query(DBRoute.of("sys"), "select finstance, count(*) as tablenum from t_pktemp_instance group by finstance", rs -> {
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>(4);
                        row.put("accountId", account.getAccountId());
                        row.put("instanceId", rs.getString("finstance"));
                        row.put("tableNum", rs.getInt("tablenum"));
                        instances.add(row);
                    }
                    return null;
                });
            } catch (Exception ignored) {
                // 该账套尚未登记临时表
            }
        }
        return instances;
    }

    /** nodes whose temp tables were left behind by a crash: instanceId -> [crash times, table count] (none on this node) */
    public static Map<String, Integer[]> getCrashNode() {
        return new HashMap<>();
    }
}
