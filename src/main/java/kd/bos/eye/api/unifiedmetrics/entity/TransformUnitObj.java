/*
 * Pairs a target unit name with the expression that converts a value into that unit;
 * UnitEntity.getTransExpExp finds the expression by matching the target name without regard to
 * case.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

public class TransformUnitObj {
    /**
     * 目标统一单位
     */
    private String to;
    /**
     * 转换表达式
     */
    private String transExp;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTransExp() {
        return transExp;
    }

    public void setTransExp(String transExp) {
        this.transExp = transExp;
    }
}
