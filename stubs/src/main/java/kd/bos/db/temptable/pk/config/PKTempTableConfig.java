// Stand-in for the platform's kd.bos.db.temptable.pk.config.PKTempTableConfig: the PK temp-table pool settings (db.pktemp.*).
package kd.bos.db.temptable.pk.config;

import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;

public class PKTempTableConfig {

    public static PKTempTableRegistry.RegistryType getRegistryType() {
        return PKTempTableRegistry.RegistryType.valueOf(System.getProperty("db.pktemp.registry", "db"));
    }

    public static boolean isNoPool() {
        return Boolean.getBoolean("db.pktemp.nopool");
    }

    public static boolean isTempWithIndex() {
        return Boolean.parseBoolean(System.getProperty("db.pktemp.withindex", "true"));
    }

    public static int getClearIntervalMinute() {
        return Integer.getInteger("db.pktemp.clearservice.interval_minute", 10);
    }

    public static int getTimeoutMinute() {
        return Integer.getInteger("db.pktemp.timeout_minute", 60);
    }

    public static int getBigStringLength() {
        return Integer.getInteger("db.pktemp.big_string_length", 200);
    }

    public static int getClearStartupDelayMinute() {
        return Integer.getInteger("db.pktemp.clearservice.startup_delay_minute", 5);
    }

    public static int getPoolMaxTotal() {
        return Integer.getInteger("db.pktemp.pool.maxTotal", 100);
    }

    public static int getPoolMaxIdle() {
        return Integer.getInteger("db.pktemp.pool.maxIdle", 50);
    }

    public static int getPoolMinIdle() {
        return Integer.getInteger("db.pktemp.pool.minIdle", 0);
    }

    public static long getPoolMaxWait() {
        return Long.getLong("db.pktemp.pool.maxWait", 10000L);
    }

    public static int getReleaseThread() {
        return Integer.getInteger("db.pktemp.release_thread", 1);
    }
}
