// Stand-in for the platform's PK temp-table pool (kd.bos.db.temptable.pk): lends temp tables (fid bigint) of the current
// account's "sys" database, creating them as needed and keeping released ones for reuse (db.pktemp.pool.maxIdle), or
// dropping them with db.pktemp.nopool. With the "db" registry each table is recorded in t_pktemp_instance.
package kd.bos.db.temptable.pk;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;

public class PKTempTablePool {

    public static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    public static final ConcurrentLinkedDeque<String> IDLE = new ConcurrentLinkedDeque<>();
    /** borrowed table -> borrow time (ms) and whether it came from the pool */
    public static final Map<String, long[]> LENT = new ConcurrentHashMap<>();
    public static final AtomicLong BORROWED = new AtomicLong();
    public static final AtomicLong RELEASED = new AtomicLong();
    public static final AtomicInteger POOL_TOTAL = new AtomicInteger();
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final DBRoute ROUTE = DBRoute.of("sys");

    public static String borrow() {
        boolean pooled = !PKTempTableConfig.isNoPool();
        String table = pooled ? IDLE.poll() : null;
        if (table == null) {
            if (pooled && POOL_TOTAL.get() >= PKTempTableConfig.getPoolMaxTotal()) {
                throw new IllegalStateException("PK temp table pool exhausted: " + POOL_TOTAL.get());
            }
            table = "tk_pktemp_" + Math.abs(INSTANCE_ID.hashCode()) + "_" + SEQ.incrementAndGet();
            DB.update(ROUTE, "create table " + table + " (fid bigint not null"
                    + (PKTempTableConfig.isTempWithIndex() ? " primary key" : "") + ")", null);
            if (PKTempTableConfig.getRegistryType() == PKTempTableRegistry.RegistryType.db) {
                DB.update(ROUTE, "create table if not exists t_pktemp_instance (ftable varchar(64) not null primary key,"
                        + " finstance varchar(128), fcreatetime timestamp)", null);
                DB.update(ROUTE, "insert into t_pktemp_instance (ftable, finstance, fcreatetime) values (?, ?, ?)",
                        new Object[]{table, INSTANCE_ID, new java.sql.Timestamp(System.currentTimeMillis())});
            }
            if (pooled) {
                POOL_TOTAL.incrementAndGet();
            }
        }
        LENT.put(table, new long[]{System.currentTimeMillis(), pooled ? 1 : 0});
        BORROWED.incrementAndGet();
        return table;
    }

    public static void release(String table) {
        long[] lent = LENT.remove(table);
        if (lent == null) {
            return;
        }
        RELEASED.incrementAndGet();
        if (lent[1] == 1 && IDLE.size() < PKTempTableConfig.getPoolMaxIdle()) {
            DB.update(ROUTE, "delete from " + table, null);
            IDLE.push(table);
            return;
        }
        if (lent[1] == 1) {
            POOL_TOTAL.decrementAndGet();
        }
        DB.update(ROUTE, "drop table " + table, null);
        if (PKTempTableConfig.getRegistryType() == PKTempTableRegistry.RegistryType.db) {
            DB.update(ROUTE, "delete from t_pktemp_instance where ftable = ?", new Object[]{table});
        }
    }
}
