/*
 * Adds to a metric dictionary entry the display-unit conversions that apply to one data source's
 * metric; handlers filter these by graph and match them by item.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.List;

public class SpecificSourceMetrics extends MetricDictionary {
    /**
     * 适用该数据源指标的展现单位信息
     */
    private List<TransformUnitObj> transformUnit;

    public List<TransformUnitObj> getTransformUnit() {
        return transformUnit;
    }

    public void setTransformUnit(List<TransformUnitObj> transformUnit) {
        this.transformUnit = transformUnit;
    }
}
