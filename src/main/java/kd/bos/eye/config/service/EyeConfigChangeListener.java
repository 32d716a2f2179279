/*
 * Callback invoked with each property key and its new value when a changer publishes an update.
 */
package kd.bos.eye.config.service;

public interface EyeConfigChangeListener {
    /**
     * 配置更新回调
     */
    void configUpdate(String propertyName, String newPropertyValue);
}
