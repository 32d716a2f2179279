/*
 * Value types a graph can support, each carrying its lowercase string form in valueType.
 */
package kd.bos.eye.api.unifiedmetrics.helper;

public enum ValueTypeEnum {
    SINGLE("single"),
    RANGE("range"),
    TOP("top");

    public String valueType;

    ValueTypeEnum(String valueType) {
        this.valueType = valueType;
    }
}
