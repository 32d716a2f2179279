/*
 * Database-backed config service. Its constructor registers the caller's listener, schedules a
 * periodic pull and then runs one full load. Both the pull and the load send every returned
 * key/value through the changer to its listeners. Each queries the supplied DbExecuteService with
 * a scene label and returns early when no database is configured. Saving notifies local listeners
 * first, then broadcasts the change under this service's path.
 */
package kd.bos.eye.config.service.db;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.armor.core.concurrent.NamedThreadFactory;
import kd.bos.eye.config.broadcast.EyeConfigBroadcastHelper;
import kd.bos.eye.config.service.AbstractEyeConfigService;
import kd.bos.eye.config.service.DBSceneConstant;
import kd.bos.eye.config.service.DbExecuteService;
import kd.bos.eye.config.service.EyeConfigChangeListener;
import kd.bos.government.Constant;
import kd.bos.government.metadata.db.DBHelper;

/**
 * 数据库实现
 */
public class DbEyeConfigService extends AbstractEyeConfigService {

    /**
     * One static two-thread pool serves every instance, and each constructor adds one more
     * repeating task to it.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2,
            new NamedThreadFactory("monitor-db-config-update", true));

    private final String region;

    private final String path;

    private final DbExecuteService loadDBDataCall;

    public DbEyeConfigService(String region, String path, DbExecuteService loadDBDataCall, EyeConfigChangeListener eyeConfigChangeListener) {
        this.region = region;
        this.path = path;
        this.loadDBDataCall = loadDBDataCall;
        // The listener is registered before init, so the initial load reaches it.
        getEyeConfigChanger().addListener(eyeConfigChangeListener);
        init();
    }

    private void init() {
        initScheduledTask();
        loadInitialConfigFromDB();
    }

    private void initScheduledTask() {
        // First run comes after 60 s. After that, MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS pass
        // between the end of one run and the start of the next.
        scheduler.scheduleWithFixedDelay(() -> {
            // Boolean.getBoolean reads a system property on every run, so polling can be paused
            // without a restart.
            if (Boolean.getBoolean("eye.config.db.schedule.disable")) {
                return;
            }
            if (!DBHelper.dbIsConfigured()) {
                return;
            }
            // Exceptions are swallowed because scheduleWithFixedDelay cancels all later runs after
            // an uncaught one.
            try {
                Map<String, String> map = loadDBDataCall.queryData(DBSceneConstant.SCHEDULE);
                if (map != null) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        getEyeConfigChanger().updateValue(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception ignored) {

            }
        }, 60, Constant.MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS, TimeUnit.SECONDS);
    }


    private void loadInitialConfigFromDB() {
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        // Unlike the scheduled pull, a failure here is not caught and propagates out of the
        // constructor.
        Map<String, String> map = loadDBDataCall.queryData(DBSceneConstant.INIT);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                getEyeConfigChanger().updateValue(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void saveConfig(String key, String value) {
        getEyeConfigChanger().updateValue(key, value);
        EyeConfigBroadcastHelper.broadCast(path, key, value);
    }

    /**
     * Does nothing, and this instance's task on the shared scheduler keeps running.
     */
    @Override
    public void close() {
    }
}
