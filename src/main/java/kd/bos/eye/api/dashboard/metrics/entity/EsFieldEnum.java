/*
 * Each constant pairs a metric document field with its aggregation name, such as averageRt with
 * agg_averageRt.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * 熔断限流指标字段及其聚合名
 */
public enum EsFieldEnum {

    AVERAGE_RT("agg_averageRt", "averageRt"),
    TOTAL_QPS("agg_totalQps", "totalQps"),
    TOTAL_RT("agg_totalRt", "totalRt");

    private final String aggName;
    private final String field;

    EsFieldEnum(String aggName, String field) {
        this.aggName = aggName;
        this.field = field;
    }

    public String getAggName() {
        return aggName;
    }

    public String getField() {
        return field;
    }
}
