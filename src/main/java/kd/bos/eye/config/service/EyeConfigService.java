/*
 * Contract for a path-scoped config store with save, change notification and shutdown.
 */
package kd.bos.eye.config.service;

public interface EyeConfigService {

    /**
     * 路径地址
     */
    String getPath();

    /**
     * 保存或更新配置, 如果存在则更新
     */
    void saveConfig(String propertyName, String value);

    EyeConfigChanger getEyeConfigChanger();

    void close();
}
