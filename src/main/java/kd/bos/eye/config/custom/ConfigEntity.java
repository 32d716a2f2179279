/*
 * Holds one row of the unified configuration table: id, cluster, key and value, module number,
 * version, visibility flag, description and last update time. Rows read from the database use the
 * full constructor. The three-argument constructor sets only module, key and value, leaving the
 * int fields at 0 and the rest null. Every field can be changed through its setter.
 */
package kd.bos.eye.config.custom;

import java.time.LocalDateTime;

/**
 * 统一配置表 t_monitor_unified_config 的一行
 */
public class ConfigEntity {

    private String id;
    private String clusterName;
    private String key;
    private String value;
    /**
     * Holds the module number as stored in fmodule, which ConfigModule.getValueByKey maps to a
     * name.
     */
    private String module;
    /**
     * Starts at 1 on insert, and ConfigDbHelper raises it by one on each update.
     */
    private int version;
    /**
     * A value of 0 hides the row from the key search in ConfigDbHelper, and any other value shows
     * it.
     */
    private int isShow;
    private String description;
    /**
     * Null when the row's fupdatetime is null.
     */
    private LocalDateTime updateTime;

    public ConfigEntity() {
    }

    public ConfigEntity(String module, String key, String value) {
        this.module = module;
        this.key = key;
        this.value = value;
    }

    public ConfigEntity(String id, String clusterName, String key, String value, String module, int version, int isShow,
                        String description, LocalDateTime updateTime) {
        this.id = id;
        this.clusterName = clusterName;
        this.key = key;
        this.value = value;
        this.module = module;
        this.version = version;
        this.isShow = isShow;
        this.description = description;
        this.updateTime = updateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
