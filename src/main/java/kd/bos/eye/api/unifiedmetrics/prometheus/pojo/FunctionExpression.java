/*
 * Pairs a function type with the PromQL expression template used for it, as a plain mutable bean
 * with no logic of its own.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

/**
 * 函数类型对应的promql表达式模板
 */
public class FunctionExpression {
    private String type;
    private String expression;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
