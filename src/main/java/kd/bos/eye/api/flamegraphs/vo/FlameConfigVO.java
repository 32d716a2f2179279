/*
 * Flame graph settings with a nullable Long id. The store days and maximum sample seconds are
 * strings, so any number parsing or range check happens outside this class.
 */
package kd.bos.eye.api.flamegraphs.vo;

/**
 * 火焰图配置
 */
public class FlameConfigVO {
    private Long id;
    private String maxStoreDays;
    private String maxSampleTimeSeconds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMaxStoreDays() {
        return maxStoreDays;
    }

    public void setMaxStoreDays(String maxStoreDays) {
        this.maxStoreDays = maxStoreDays;
    }

    public String getMaxSampleTimeSeconds() {
        return maxSampleTimeSeconds;
    }

    public void setMaxSampleTimeSeconds(String maxSampleTimeSeconds) {
        this.maxSampleTimeSeconds = maxSampleTimeSeconds;
    }
}
