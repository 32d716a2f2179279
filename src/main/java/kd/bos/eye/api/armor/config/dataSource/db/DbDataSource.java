/*
 * Keeps an armor rule configuration value loaded from the database through the supplied loader
 * function, and refreshes it at construction, on a periodic poll and after each successful rule
 * write. The constructor schedules the poll before doing the first load, and every refresh runs
 * loadConfig and then getProperty().updateValue. Writes go to ArmorWritableSourceManager; on
 * success the value is reloaded here and a "receiveConfigChange" broadcast to
 * ArmorBroadcastService carries this path.
 */
package kd.bos.eye.api.armor.config.dataSource.db;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.armor.core.concurrent.NamedThreadFactory;
import kd.bos.armor.transport.datasource.Converter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.armor.config.dataSource.ArmorBroadcastService;
import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.config.broadcast.EyeConfigBroadcastHelper;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.Constant;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DbDataSource<T> extends ArmorDataSource<T> {
    private static final Log log = LogFactory.getLog(DbDataSource.class);
    /**
     * One daemon thread is shared by every instance, so the poll tasks of all instances queue on
     * the same thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("monitor-db-armor-update",true));
    private final String region;
    private final String path;
    private final Function<String, List<String>> loadDBDataCall;

    public DbDataSource(String region, String path, Converter<String, T> parser, Function<String, List<String>> loadDBDataCall) {
        super(parser);
        this.region = region;
        this.path = path;
        this.loadDBDataCall = loadDBDataCall;
        init();
    }

    private void init() {
        initScheduledTask();
        loadInitialConfigFromDB();
    }

    private void initScheduledTask() {
        // The first run is 60 seconds after construction, and later runs wait
        // Constant.MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS after the previous run ends; a run is
        // skipped when breakers are off, when the system property eye.config.db.schedule.disable
        // is true, or when no database is configured.
        scheduler.scheduleWithFixedDelay(() -> {
            if (!GovernConfigs.getBreakerEnable()||Boolean.getBoolean("eye.config.db.schedule.disable")) {
                return;
            }
            if (!DBHelper.dbIsConfigured()) {
                return;
            }
            // Exceptions are swallowed here because a task scheduled with fixed delay stops
            // repeating once it throws.
            try {
                T newValue= loadConfig();
                getProperty().updateValue(newValue);
            } catch (Exception ignored) {
            }
        }, 60, Constant.MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS, TimeUnit.SECONDS);
    }

    private void loadInitialConfigFromDB() {
        try {
            if (DBHelper.dbIsConfigured()) {
                T newValue = loadConfig();
                getProperty().updateValue(newValue);
            }
        } catch (Exception ex) {
            log.warn(ex);
        }
    }

    public void close() {
    }

    public String getPath() {
        return path;
    }

    @Override
    public String readSource() throws Exception {
        // The loader receives the fixed key "initDataFromDB"; a null or empty result yields null,
        // otherwise the rows are rendered in List.toString form, e.g. "[a, b]".
        List<String> list = loadDBDataCall.apply("initDataFromDB");
        if (null != list && list.size() > 0) {
            return list.toString();
        }
        return null;
    }

    @Override
    public void updateRule(RuleVo ruleVo) throws Exception {
        try {
            // Only intervals from 1 to 1000000000 that are 1000 or divisible by 10 pass: 25 fails
            // the divisibility test, 0 fails the lower bound, 30 passes.
            if (ruleVo.getStatIntervalMs() != 1000 && (ruleVo.getStatIntervalMs() % 10 != 0) || (ruleVo.getStatIntervalMs() <= 0) || (ruleVo.getStatIntervalMs() > 1000000000)) {
                throw new KDException(BosErrorCode.paramError, "The statInterval must be a number equal to 1 or a multiple of 10 less than 1000000 ");
            }
            // When the write reports false, nothing is reloaded or broadcast.
            if (ArmorWritableSourceManager.write(ruleVo)) {
                T newValue = loadConfig();
                getProperty().updateValue(newValue);
                EyeConfigBroadcastHelper.broadCast(ArmorBroadcastService.class.getName()
                        ,"receiveConfigChange"
                        ,path
                        ,null, null);
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown, so callers still see the failure.
            log.warn(e);
            throw e;
        }
    }

    @Override
    public void updateRuleLs(List<RuleVo> ruleVo) throws Exception {
        try {
            // A null or empty list returns without writing, reloading or broadcasting.
            if (ruleVo == null || ruleVo.size() == 0) {
                return;
            }
            if (ArmorWritableSourceManager.writeBatch(ruleVo)) {
                T newValue = loadConfig();
                getProperty().updateValue(newValue);
                EyeConfigBroadcastHelper.broadCast(ArmorBroadcastService.class.getName()
                        ,"receiveConfigChange"
                        ,path
                        ,null, null);
            }
        } catch (Exception e) {
            log.warn(e);
            throw e;
        }
    }
}
