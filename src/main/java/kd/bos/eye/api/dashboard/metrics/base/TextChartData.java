/*
 * Chart data for text widgets, adding a text body and its unit to the base chart fields.
 */
package kd.bos.eye.api.dashboard.metrics.base;

import kd.bos.eye.spi.BaseChartData;

/**
 * 文本类图表数据: 文本(可为html)及单位
 */
public class TextChartData extends BaseChartData {

    private String text;
    private String unit;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
