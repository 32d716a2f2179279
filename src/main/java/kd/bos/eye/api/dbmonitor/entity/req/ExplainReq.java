/*
 * Request bean for an execution plan that carries the SQL text, database type, host:port address,
 * the schema to run it in, and the user. No field is checked here.
 */
package kd.bos.eye.api.dbmonitor.entity.req;

/**
 * 执行计划请求
 */
public class ExplainReq {

    private String sql;
    private String dbType;
    private String address;
    private String schema;
    private String user;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
