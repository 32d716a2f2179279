/*
 * Caches unified-config values of the THREAD_DUMP module in memory per key and reloads each one
 * from the database once it is older than 60 seconds. It also registers itself as the save hook
 * for the termination-showtime key. beforeSave rejects non-numeric input; afterSave writes the
 * saved value straight into the cache, so this node uses it at once instead of waiting for expiry.
 * registerHook has to run before saves of that key reach this hook.
 */
package kd.bos.eye.api.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.util.StringUtils;

/**
 * 线程堆栈参数（统一配置，模块THREAD_DUMP）：每个线程都会读取，缓存一分钟，本节点保存后立即生效
 */
public class ThreadDumpParamHook implements UnifiedConfigHookService {
    public static final String KEY_TERMINATION_SHOWTIME = "monitor.threaddump.termination.showtime";
    private static final long CACHE_MILLIS = 60_000L;
    /**
     * Each entry is {value, load time in milliseconds as a string}.
     */
    private static final Map<String, String[]> CACHE = new ConcurrentHashMap<>();

    public static void registerHook() {
        UnifiedConfigManager.registHookService(ConfigModule.THREAD_DUMP.getNumber(), KEY_TERMINATION_SHOWTIME, new ThreadDumpParamHook());
    }

    public static String getValue(String key) {
        String[] cached = CACHE.get(key);
        long now = System.currentTimeMillis();
        // Example: an entry loaded at 1000 ms and read at 61001 ms is 60001 ms old, which is over
        // 60000, so it reloads; a read at 61000 ms still uses the cached value. Two threads that
        // miss at once may both query the database, and the later put wins.
        if (cached == null || now - Long.parseLong(cached[1]) > CACHE_MILLIS) {
            // A null value from the database is cached as well, so a missing key is queried again
            // only after it expires.
            cached = new String[]{ConfigDbHelper.getValueByKey(key), String.valueOf(now)};
            CACHE.put(key, cached);
        }
        return cached[0];
    }

    @Override
    public String beforeSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
        if (!StringUtils.isNumericString(configParam.getValue())) {
            return "请输入大于等于0的数字";
        }
        return "";
    }

    @Override
    public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
        CACHE.put(key, new String[]{configParam.getValue(), String.valueOf(System.currentTimeMillis())});
    }
}
