/*
 * Plain key/value holder with a null-aware key check.
 */
package kd.bos.eye.api.common.entity;

/**
 * 键值对（系统属性、span标签等）
 */
public class KeyValueEntity {
    private String key;
    private Object value;

    public KeyValueEntity() {
    }

    public KeyValueEntity(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * 是否为指定的键
     */
    public boolean containsKey(String key) {
        // A null stored key never matches, and neither does a null argument, so containsKey(null)
        // is false in every case.
        return this.key != null && this.key.equals(key);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
