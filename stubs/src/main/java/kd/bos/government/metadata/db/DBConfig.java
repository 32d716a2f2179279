// Stand-in for the platform's kd.bos.government.metadata.db.DBConfig: the monitor DB's connection settings (kept as JSON in ZooKeeper, password encoded).
package kd.bos.government.metadata.db;

public class DBConfig {

    // kd.bos.db.DBType 的值
    private Integer dbType;
    private String url;
    private String user;
    private String password;
    private boolean isModify;

    public Integer getDbType() {
        return dbType;
    }

    public void setDbType(Integer dbType) {
        this.dbType = dbType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIsModify() {
        return isModify;
    }

    public void setIsModify(boolean isModify) {
        this.isModify = isModify;
    }
}
