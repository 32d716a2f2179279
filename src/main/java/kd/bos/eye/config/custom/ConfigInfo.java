/*
 * Defines the immutable default for one configuration key: its value, module, visibility flag and
 * description. ConfigDbHelper writes it to the table when the key is missing and uses its value as
 * the fallback.
 */
package kd.bos.eye.config.custom;

/**
 * 统一配置的默认值定义
 */
public class ConfigInfo {

    private final String key;
    private final String value;
    /**
     * It is the module's number, not the enum name, that gets written to fmodule.
     */
    private final ConfigModule module;
    // 对应配置表的 fisshow
    private final int isShow;
    private final String description;

    public ConfigInfo(String key, String value, ConfigModule module, int isShow, String description) {
        this.key = key;
        this.value = value;
        this.module = module;
        this.isShow = isShow;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public ConfigModule getModule() {
        return module;
    }

    public int getIsShow() {
        return isShow;
    }

    public String getDescription() {
        return description;
    }
}
