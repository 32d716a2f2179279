/*
 * Connection details inherited from MonitorDB, plus the SQL to explain and the schema it runs in,
 * handed to SqlExplainExecutor.explain.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * 执行计划参数：schema 为 SQL 所在的库
 */
public class ExplainParam extends MonitorDB {

    private String sql;
    private String schema;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
