/*
 * Serves the monitor's unified configuration page over HTTP. It reads a JSON body holding a key,
 * module, request type and value, and then either lists the stored configs or saves one changed
 * value. A save must name an existing key and must keep that key's module and description
 * unchanged. It must also pass built-in checks for the op-log switch and retention days, and any
 * hook registered for the module and key. Only then is the database row updated, the value
 * published through the eye config service and an edit logged. Success answers with code 0, the
 * sorted config list and the module table; any exception becomes code -1 with its message.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.appha.helper.Utils;
import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 监控的统一配置页面接口
 */
public class UnifiedConfigHandler extends AbstractHttpHandler {

    /**
     * 操作日志
     */
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static Log log = LogFactory.getLog(UnifiedConfigHandler.class);

    /**
     * 查询配置
     */
    private static final String QUERY = "query";

    /**
     * 保存配置
     */
    private static final String SAVE = "save";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Every branch fills this map, and it is written once at the end, except where a
        // validation failure writes its own reply and returns early.
        Map<String, Object> response = new HashMap<>(4);

        try {
            UnifiedConfigManager.ConfigParam configParam =
                    ExchangeVueUtils.parseJsonFromPost(exchange, UnifiedConfigManager.ConfigParam.class);
            // A missing body is thrown into the catch below, so the client gets code -1 with this
            // message.
            if (configParam == null) {
                throw new Exception("The params of request monitor config is null.");
            }

            String key = configParam.getKey();
            String module = configParam.getModule();
            String requestType = configParam.getRequestType();

            // Stays null for any request type other than query or save, so such a request still
            // gets code 0, the module data and an empty configData list.
            List<ConfigEntity> configEntities = null;
            if (QUERY.equals(requestType)) {
                configEntities = ConfigDbHelper.getConfigsByKey(key, module);
            } else if (SAVE.equals(requestType)) {
                // A save needs a module because it is compared with the stored row's module below.
                if (StringUtils.isEmpty(module)) {
                    throw new KDException(BosErrorCode.bOS,
                            String.format("The module value: %s is empty", module));
                }
                // 查询
                ConfigEntity configEntity = ConfigDbHelper.getConfigEntityByKey(key);
                if (configEntity == null) {
                    throw new KDException(BosErrorCode.bOS
                            , String.format("The key: %s does not exist", key));
                }
                // Module and description are read-only: the request must echo the stored values,
                // otherwise the KDException ends in the catch as code -1.
                if (!configEntity.getModule().equals(module)) {
                    throw new KDException(BosErrorCode.bOS, "The module value not allowed to be modified");
                }
                if (!configEntity.getDescription().equals(configParam.getDescription())) {
                    throw new KDException(BosErrorCode.bOS, "The description not allowed to be modified");
                }
                // 参数校验逻辑
                if ("monitor.oplog.enable".equals(configParam.getKey())
                        && !configParam.getValue().equals("true") && !configParam.getValue().equals("false")) {
                    response.put("code", -1);
                    response.put("msg",
                            LangRes.get("UnifiedConfigHandler_4", "操作日志开关只能填true或者false"));
                    this.writeJson(JSONUtils.toString(response), exchange);
                    return;
                }
                if ("monitor.oplog.save.days".equals(configParam.getKey())) {
                    // Values that isNumberString rejects never reach parseInt; a number then still
                    // has to be above zero, so "7" passes while "0" fails.
                    if (!StringUtils.isNumberString(configParam.getValue())) {
                        response.put("code", -1);
                        response.put("msg",
                                LangRes.get("UnifiedConfigHandler_5", "请输入大于0的正确数字"));
                        this.writeJson(JSONUtils.toString(response), exchange);
                        return;

                    }
                    int oplogDays = Integer.parseInt(configParam.getValue());
                    if (oplogDays <= 0) {
                        response.put("code", -1);
                        response.put("msg",
                                LangRes.get("UnifiedConfigHandler_5", "请输入大于0的正确数字"));
                        this.writeJson(JSONUtils.toString(response), exchange);
                        return;

                    }
                }
                // An unchanged value skips the hook, the database update, publishing and the op
                // log, but the full list is still returned.
                if (!configEntity.getValue().equals(configParam.getValue())) {
                    UnifiedConfigHookService hookService = UnifiedConfigManager.getHookService(module, key);
                    // 特殊参数值校验
                    if (hookService != null) {
                        String beforeSaveResult = hookService.beforeSave(key, configParam);
                        // A non-empty string from the hook is shown to the user as the error and
                        // stops the save; the interface default returns "", which lets it through.
                        if (StringUtils.isNotEmpty(beforeSaveResult)) {
                            response.put("code", -1);
                            response.put("msg", beforeSaveResult);
                            this.writeJson(JSONUtils.toString(response), exchange);
                            return;
                        }
                    }

                    // The value is published only when the database update reports success, while
                    // the op-log entry below is written in either case.
                    if (ConfigDbHelper.updateConfigToDb(configParam)) {
                        UnifiedConfigManager.getEyeConfigService()
                                .saveConfig(configParam.getKey(), Utils.OBJECT_MAPPER.writeValueAsString(configParam));
                    }
                    // 记操作日志
                    OPLOGGER.opLog(exchange, OpType.EDIT,
                            LangRes.get("UnifiedConfigHandler_1", "参数配置"),
                            LangRes.get("UnifiedConfigHandler_3", "把参数{0}的值修改为:", configParam.getKey()) + configParam.getValue());
                }
                // After a save the reply lists all shown configs, not only the saved key's module.
                configEntities = ConfigDbHelper.getAllShowConfigs();
            }
            List<Map<String, Object>> configDatas = new ArrayList<>();
            if (configEntities != null) {
                // Sorts in place by key so the page order is stable between requests.
                Collections.sort(configEntities, Comparator.comparing(ConfigEntity::getKey));
                for (ConfigEntity configEntity : configEntities) {
                    // 跳过初始化标记的数据
                    if ("ha.mc.config.init".equals(configEntity.getKey())) {
                        continue;
                    }
                    Map<String, Object> newConfigEntity = new HashMap<>(7);
                    newConfigEntity.put("id", configEntity.getId());
                    newConfigEntity.put("key", configEntity.getKey());
                    newConfigEntity.put("value", configEntity.getValue());
                    newConfigEntity.put("module", configEntity.getModule());
                    newConfigEntity.put("version", configEntity.getVersion());
                    newConfigEntity.put("description", configEntity.getDescription());

                    newConfigEntity.put("moduleName", ConfigModule.getValueByKey(configEntity.getModule()));
                    // Display texts come from LangRes, with the stored description or module code
                    // as the fallback.
                    newConfigEntity.put("showDescription",
                            LangRes.get("DefaultConfig" + configEntity.getKey(), configEntity.getDescription()));
                    newConfigEntity.put("showModuleName",
                            LangRes.get("ConfigModule" + configEntity.getModule(), configEntity.getModule()));
                    configDatas.add(newConfigEntity);
                }
            }
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put("moduleData", ConfigModule.configModulesToMap());
            resultMap.put("configData", configDatas);

            response.put("data", resultMap);
            response.put("code", 0);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        this.writeJson(JSONUtils.toString(response), exchange);
    }
}
