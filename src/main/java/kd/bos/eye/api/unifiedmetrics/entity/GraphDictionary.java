/*
 * Holds one view entry read from the graph dictionary JSON resource: its name, its alias, the
 * analysis functions it accepts and the value type it supports. Instances are filled by JSON
 * binding through the no-argument constructor and setters, and a handler returns the list
 * unchanged to the front end. Both supportFunc and valueType are plain strings, so nothing here
 * checks them against the function dictionary or ValueTypeEnum.
 */
package kd.bos.eye.api.unifiedmetrics.entity;

public class GraphDictionary {
    /**
     * 视图名称
     */
    private String graphName;
    /**
     * 视图别名
     */
    private String graphAlias;
    /**
     * 可适用的分析函数
     * @see kd.bos.eye.api.unifiedmetrics.entity.FunctionDictionary
     */
    private String supportFunc;
    /**
     * 可支持的取值类型
     * @see kd.bos.eye.api.unifiedmetrics.helper.ValueTypeEnum
     */
    private String valueType;

    public String getGraphName() {
        return graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    public String getGraphAlias() {
        return graphAlias;
    }

    public void setGraphAlias(String graphAlias) {
        this.graphAlias = graphAlias;
    }

    public String getSupportFunc() {
        return supportFunc;
    }

    public void setSupportFunc(String supportFunc) {
        this.supportFunc = supportFunc;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
