/*
 * Groups the units of one unit type, as read from the unit dictionary JSON resource.
 * DictionaryParseHelper.getUnitEntity flattens the units of every group into one map keyed by
 * name, so a unit name that appears in two groups keeps only the entry read last.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.List;

public class UnitDictionary {
    /**
     * 指标单位类型名称
     */
    private String unitTypeName;
    /**
     * 指标单位类型英文别名
     */
    private String unitTypeAlias;
    /**
     * 该类型下所有单位
     */
    private List<UnitEntity> units;

    public String getUnitTypeName() {
        return unitTypeName;
    }

    public void setUnitTypeName(String unitTypeName) {
        this.unitTypeName = unitTypeName;
    }

    public String getUnitTypeAlias() {
        return unitTypeAlias;
    }

    public void setUnitTypeAlias(String unitTypeAlias) {
        this.unitTypeAlias = unitTypeAlias;
    }

    public List<UnitEntity> getUnits() {
        return units;
    }

    public void setUnits(List<UnitEntity> units) {
        this.units = units;
    }
}
