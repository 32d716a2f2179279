/*
 * Holds the data for one chart: legend names, X-axis labels, the Y-axis values of each legend
 * keyed by its name, a single text value, and a string-to-string legendMap. Every field starts
 * null, and each getter returns the very list or map that was set, not a copy, so a caller that
 * changes it also changes this object.
 */
package kd.bos.eye.spi;

import java.util.List;
import java.util.Map;

/**
 * 图表数据: 图例、X轴、各图例的Y轴数据、单值
 */
public class BaseChartData {

    private List<String> legend;
    private List<String> xData;
    private Map<String, List<Object>> yData;
    private String textValue;
    private Map<String, String> legendMap;

    public List<String> getLegend() {
        return legend;
    }

    public void setLegend(List<String> legend) {
        this.legend = legend;
    }

    public List<String> getxData() {
        return xData;
    }

    public void setxData(List<String> xData) {
        this.xData = xData;
    }

    public Map<String, List<Object>> getyData() {
        return yData;
    }

    public void setyData(Map<String, List<Object>> yData) {
        this.yData = yData;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public Map<String, String> getLegendMap() {
        return legendMap;
    }

    public void setLegendMap(Map<String, String> legendMap) {
        this.legendMap = legendMap;
    }
}
