/*
 * Contract for a listener registry: listeners are added or removed, and updateValue forwards one
 * property change to all of them.
 */
package kd.bos.eye.config.service;

public interface EyeConfigChanger {

    /**
     * 添加监听器
     */
    void addListener(EyeConfigChangeListener listener);

    /**
     * 删除监听器
     */
    void removeListener(EyeConfigChangeListener listener);

    /**
     * 更新值
     */
    void updateValue(String propertyName, String newPropertyValue);
}
