/*
 * Links configuration entities stored in the database to a config service and passes each change
 * to a hook registered for its module. registerEyeConfigService first calls
 * ConfigDbHelper.initConfigToDb and then gets a service whose loader answers two scene names. A
 * full load serializes every config entity to JSON under its key, and a scheduled pull serializes
 * only recently changed ones. When the service reports an update, the listener reads the JSON back
 * as ConfigParam and calls afterSave on the hook stored under module plus key. Hooks sit in one
 * static map shared by every caller, so a hook must be registered before an update arrives or that
 * update reaches no hook.
 */
package kd.bos.eye.api.config.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.service.EyeConfigChangeListener;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.eye.config.service.EyeConfigServiceFactory;
import kd.bos.government.Constant;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UnifiedConfigManager {

    private static final Log log = LogFactory.getLog(UnifiedConfigManager.class);

    /**
     * The single listener handed to the config service. It finds its target in CONFIGKEY_HOOK_MAP
     * at the moment each update arrives.
     */
    private static final UnifiedConfigChangeListener LISTENER = new UnifiedConfigChangeListener();

    /**
     * Keys are the module number and the config key joined with no separator. For example, module
     * "mon" with key "x.y" is stored as "monx.y", and a later registration under the same joined
     * string replaces the earlier hook.
     */
    private static final Map<String, UnifiedConfigHookService> CONFIGKEY_HOOK_MAP = new HashMap<>();

    private static final ObjectMapper objectMapper;
    private static EyeConfigService eyeConfigService;

    static {
        objectMapper = new ObjectMapper();
        // The JavaTimeModule lets the LocalDateTime carried by ConfigEntity, which ConfigParam's
        // full constructor sets to now, be written to JSON and read back.
        objectMapper.registerModule(new JavaTimeModule());
    }

    public static void registerEyeConfigService() {
        ConfigDbHelper.initConfigToDb();
        // The loader maps a scene name to a key-to-JSON map. Any scene other than the two named
        // here yields null.
        eyeConfigService = EyeConfigServiceFactory.getEyeConfigService("/runtime/monitor/config/unifiedConfig", scene -> {
            if ("initDataFromDB".equals(scene)) {
                return getAllUnifiedConfigMap();
            } else if ("schedulePullDataFromDB".equals(scene)) {
                return queryLatestModifyUnifiedConfigMap();
            }
            return null;
        }, LISTENER);
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    private static Map<String, String> queryLatestModifyUnifiedConfigMap() {
        Map<String, String> map = new HashMap<>(8);
        // Only entities modified within the Constant.MONITOR_CONFIG_SCHEDULE_QUERY_WITHIN_MINUTES
        // window are read, so each scheduled pull returns a partial map rather than the full set.
        List<ConfigEntity> configEntitys = ConfigDbHelper.getLatestModifyConfig(Constant.MONITOR_CONFIG_SCHEDULE_QUERY_WITHIN_MINUTES);
        if (configEntitys == null || configEntitys.size() <= 0) {
            return map;
        }
        for (ConfigEntity configEntity : configEntitys) {
            String govkey = configEntity.getKey();
            try {
                // An entity that fails to serialize is logged and skipped while the rest are kept.
                // Entities sharing a key overwrite one another, so the last one in the list wins.
                map.put(govkey, objectMapper.writeValueAsString(configEntity));
            } catch (IOException e) {
                log.warn(e);
            }
        }
        return map;
    }

    private static Map<String, String> getAllUnifiedConfigMap() {
        List<ConfigEntity> configEntityList = ConfigDbHelper.getAllConfigs();
        Map<String, String> map = new HashMap<>(8);
        if (configEntityList == null || configEntityList.size() <= 0) {
            return map;
        }
        for (ConfigEntity configEntity : configEntityList) {
            String govkey = configEntity.getKey();
            try {
                // Same mapping as the scheduled pull, but over all configs. Here any Exception is
                // caught, not only IOException.
                map.put(govkey, objectMapper.writeValueAsString(configEntity));
            } catch (Exception e) {
                log.warn(e);
            }
        }
        return map;
    }

    public static void registHookService(String moduleNumber, String key, UnifiedConfigHookService hookService) {
        CONFIGKEY_HOOK_MAP.put(moduleNumber + key, hookService);
    }

    public static UnifiedConfigHookService getHookService(String moduleNumber, String key) {
        return CONFIGKEY_HOOK_MAP.get(moduleNumber + key);
    }

    private static final class UnifiedConfigChangeListener implements EyeConfigChangeListener {

        @Override
        public void configUpdate(String key, String value) {
            try {
                // The value is the JSON written by the loader methods. The hook is chosen by the
                // module read from that JSON joined with the key argument. With no matching hook
                // the update is dropped, and parse or hook failures are only logged.
                ConfigParam configParam = objectMapper.readValue(value, ConfigParam.class);
                UnifiedConfigHookService hookService = CONFIGKEY_HOOK_MAP.get(configParam.getModule() + key);
                if (hookService != null) {
                    hookService.afterSave(key, configParam);
                }
            } catch (Exception e) {
                log.warn(e);
            }
        }

    }

    /**
     * Extends ConfigEntity with a requestType and is the type the listener deserializes each
     * update into.
     */
    public static class ConfigParam extends ConfigEntity {

        private String requestType;

        public ConfigParam(String requestType) {
            this.requestType = requestType;
        }

        public ConfigParam(String module, String key, String value) {
            super(module, key, value);
        }

        public ConfigParam(String id, String key, String value, String module, int version, int isShow, String description,
                           String requestType) {
            // The full constructor fills the cluster name from Instance and stamps the entity with
            // the current time.
            super(id, Instance.getClusterName(), key, value, module, version, isShow, description, LocalDateTime.now());
            this.requestType = requestType;
        }

        public ConfigParam() {
        }

        public String getRequestType() {
            return requestType;
        }

        public void setRequestType(String requestType) {
            this.requestType = requestType;
        }
    }

}
