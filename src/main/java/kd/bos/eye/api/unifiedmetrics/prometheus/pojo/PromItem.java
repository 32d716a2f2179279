package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

/**
 * 通用指标到prometheus指标名称的映射
 */
public class PromItem {
    /**
     * Plain holder for one mapping entry; both fields are set through setters without checks.
     */
    private String key;
    private String item;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }
}
