/*
 * Per module and key hook: beforeSave vetoes a save by returning a message, where empty means
 * allow; afterSave has no default.
 */
package kd.bos.eye.api.config.manager;

/**
 * 特殊的参数值处理
 */
public interface UnifiedConfigHookService {

    /**
     * 保存之前
     */
    default String beforeSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
        return "";
    }

    /**
     * 保存之后
     */
    void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception;
}
