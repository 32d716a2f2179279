/*
 * Mirrors per-API RPC timeouts from this cluster's rows in t_monitor_rpc_config into system
 * properties named "mservice.rpc." plus a key. A key is "appId.apiName", or only apiName when
 * appId is empty; for example appId "app1" with apiName "query" gives the property
 * mservice.rpc.app1.query. For the "initDataFromDB" scene the loader reads all rows and sets their
 * properties. For "schedulePullDataFromDB" it returns rows updated within the last
 * MONITOR_CONFIG_SCHEDULE_QUERY_WITHIN_MINUTES minutes, and any other scene gets null. The
 * listener writes every pushed key without filtering.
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
import kd.bos.util.StringUtils;

/**
 * 管理 “/runtime/monitor/config/rpcConfig” 在eyeConfig中的格式
 */
public class RpcConfigManager {

    /**
     * One shared listener, handed to the service at registration.
     */
    private static final RpcConfigChangeListener LISTENER = new RpcConfigChangeListener();

    /**
     * Null until registerEyeConfigService runs.
     */
    private static EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        eyeConfigService = EyeConfigServiceFactory.getEyeConfigService("/runtime/monitor/config/rpcConfig"
                , scene -> {
                    if ("initDataFromDB".equals(scene)) {
                        Map<String, String> allMap = getAllRpcConfigMap();
                        setSystemProperty(allMap);
                        return allMap;
                    } else if ("schedulePullDataFromDB".equals(scene)) {
                        return queryLatestModifyRpcConfigMap();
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
    private static Map<String, String> queryLatestModifyRpcConfigMap() {
        Map<String, String> map = new HashMap<>(1);

        DBRequest dbRequest = new DBRequest();
        String querySql = "select fappid,fapiname,ftimeout from t_monitor_rpc_config" +
                " where fclustername = ?  and fupdatetime > ?";
        List<Object> queryList = new ArrayList<>(1);
        // Only rows updated after now minus the window are returned; the timeouts are kept as
        // strings.
        Collections.addAll(queryList, Instance.getClusterName()
                ,LocalDateTime.now().minus(Constant.MONITOR_CONFIG_SCHEDULE_QUERY_WITHIN_MINUTES, ChronoUnit.MINUTES));
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));

        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);

        for (Result row : rows) {
            String appId = row.getString("fappid");
            String apiName = row.getString("fapiname");
            String timeout = row.getString("ftimeout");
            // When two rows build the same key, the later row overwrites the earlier one in the
            // map.
            if (StringUtils.isNotEmpty(appId)) {
                String key = appId + "." + apiName;
                map.put(key, timeout);
            } else {
                // 无appId时直接以apiName为key
                map.put(apiName, timeout);
            }
        }
        return map;
    }

    /**
     * 获取所有配置参数
     */
    private static Map<String, String> getAllRpcConfigMap() {
        Map<String, String> map = new HashMap<>(8);

        DBRequest dbRequest = new DBRequest();
        String querySql = "select fappid,fapiname,ftimeout from t_monitor_rpc_config" +
                " where fclustername = ?";
        List<Object> queryList = new ArrayList<>(1);
        Collections.addAll(queryList, Instance.getClusterName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));

        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);

        for (Result row : rows) {
            String appId = row.getString("fappid");
            String apiName = row.getString("fapiname");
            String timeout = row.getString("ftimeout");
            if (StringUtils.isNotEmpty(appId)) {
                String key = appId + "." + apiName;
                map.put(key, timeout);
            } else {
                // 无appId时直接以apiName为key
                map.put(apiName, timeout);
            }
        }
        return map;
    }

    private static void setSystemProperty(Map<String, String> map) {
        if (map == null || map.size() == 0) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
                // Every entry is written with the prefix; unlike the governance switches, there is
                // no key filter.
                System.setProperty("mservice.rpc." + entry.getKey(), entry.getValue());
        }
    }

    private static final class RpcConfigChangeListener implements EyeConfigChangeListener {
        @Override
        public void configUpdate(String key, String value) {
            // Accepts any key, so every pushed entry becomes an "mservice.rpc." property.
            System.setProperty("mservice.rpc." + key, value);
        }
    }
}
