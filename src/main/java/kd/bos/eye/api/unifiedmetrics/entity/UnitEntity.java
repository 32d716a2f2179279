/*
 * Describes one named unit and the conversions from it to other units, found by name through
 * DictionaryParseHelper.getUnitEntity.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

import java.util.List;

public class UnitEntity {
    /**
     * 单位名称
     */
    private String name;
    private List<TransformUnitObj> transformUnit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TransformUnitObj> getTransformUnit() {
        return transformUnit;
    }

    public void setTransformUnit(List<TransformUnitObj> transformUnit) {
        this.transformUnit = transformUnit;
    }

    /**
     * Returns the expression of the first conversion whose target equals to, ignoring case, so to
     * "MB" matches a target of "mb"; with no conversion list or no match it returns an empty
     * string, not null.
     */
    public String getTransExpExp(String to) {
        if (transformUnit != null) {
            for (TransformUnitObj transformUnitObj : transformUnit) {
                if (transformUnitObj.getTo().equalsIgnoreCase(to))
                    return transformUnitObj.getTransExp();
            }
        }
        return "";
    }
}
