/*
 * Keeps four governance feature switches (topology, trace, breaker, apicall) in step between this
 * cluster's rows in t_monitor_govern_config and JVM system properties. registerEyeConfigService
 * binds a loader to the eye config path. For "initDataFromDB" it loads every row and copies it
 * into system properties; for "schedulePullDataFromDB" it returns only recently updated rows; any
 * other scene gets null. The listener applies pushed updates for the same four keys.
 * getEyeConfigService returns null until registration has run.
 */
package kd.bos.eye.api.config.manager;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.config.service.EyeConfigChangeListener;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.config.service.EyeConfigServiceFactory;
import kd.bos.government.Constant;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 管理 “/runtime/monitor/config/govConfig” 在eyeConfig中的格式
 */
public class GovernConfigManager {
    private static final Log log = LogFactory.getLog(GovernConfigManager.class);

    /**
     * One shared listener, handed to the service at registration.
     */
    private static final GovernConfigChangeListener LISTENER = new GovernConfigChangeListener();

    /**
     * Null until registerEyeConfigService runs.
     */
    private static EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        eyeConfigService = EyeConfigServiceFactory.getEyeConfigService("/runtime/monitor/config/govConfig"
                , scene -> {
                    if ("initDataFromDB".equals(scene)) {
                        Map<String, String> map = getAllGovConfigMap();
                        // 获取的信息初始化之后也需要放在系统变量中
                        setSystemProperty(map);
                        return map;
                    } else if ("schedulePullDataFromDB".equals(scene)) {
                        // Returns only recent rows and sets no properties itself.
                        return queryLatestModifyGovConfigMap();
                    }
                    return null;
                }
                , LISTENER);
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    /**
     * 获取指定时间段内修改的记录
     */
    private static Map<String, String> queryLatestModifyGovConfigMap() {
        Map<String, String> map = new HashMap<>(8);

        DBRequest dbRequest = new DBRequest();
        String querySql = "select fgovkey,fgovvalue from t_monitor_govern_config " +
                " where fclustername = ? and fupdatetime > ?";
        List<Object> queryList = new ArrayList<>(1);
        // The window is relative to now: if the constant were 5 and the time 10:00, rows updated
        // after 09:55 match.
        Collections.addAll(queryList, Instance.getClusterName()
                ,LocalDateTime.now().minus(Constant.MONITOR_CONFIG_SCHEDULE_QUERY_WITHIN_MINUTES, ChronoUnit.MINUTES));
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));

        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);

        for (Result row : rows) {
            String govkey = row.getString("fgovkey");
            String govValue = row.getString("fgovvalue");
            // Rows with other keys are dropped, so the map only ever holds the four switch keys.
            if (isBelongToGovConfigKey(govkey)) {
                map.put(govkey, govValue);
            }
        }
        return map;
    }

    /**
     * 获取所有配置参数
     */
    public static Map<String, String> getAllGovConfigMap() {
        Map<String, String> map = new HashMap<>(8);

        DBRequest dbRequest = new DBRequest();
        String querySql = "select fgovkey,fgovvalue from t_monitor_govern_config " +
                " where fclustername = ?";
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, Instance.getClusterName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));

        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);

        for (Result row : rows) {
            String govkey = row.getString("fgovkey");
            String govValue = row.getString("fgovvalue");
            if (isBelongToGovConfigKey(govkey)) {
                map.put(govkey, govValue);
            }
        }
        return map;
    }

    private static void setSystemProperty(Map<String, String> map) {
        // A null or empty map changes nothing.
        if (map == null || map.size() == 0) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The keys are checked again, so callers may pass unfiltered maps.
            if (isBelongToGovConfigKey(entry.getKey())) {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Exact, case-sensitive match. This one list is consulted by both queries, the property copy
     * and the listener, so adding a switch only needs a new entry here.
     */
    private static boolean isBelongToGovConfigKey(String key) {
        return "gov.topology.enable".equals(key)
                || "gov.trace.enable".equals(key)
                || "gov.breaker.enable".equals(key)
                || "gov.apicall.enable".equals(key)
                ;
    }

    private static final class GovernConfigChangeListener implements EyeConfigChangeListener {
        @Override
        public void configUpdate(String key, String value) {
            // Other keys are ignored; the value is stored exactly as received.
            if (isBelongToGovConfigKey(key)) {
                System.setProperty(key, value);
                log.info("收到功能开关改变事件： key: {} ,value: {}",key, value);
            }
        }
    }
}
