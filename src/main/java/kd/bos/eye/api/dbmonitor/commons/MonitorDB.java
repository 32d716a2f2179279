/*
 * Plain holder describing one monitored database instance. MonitorDBDao uses it as its row type
 * and Utils uses it for connection details. The explain, kill and process-list parameter classes
 * extend it. Values arrive through the six-argument constructor or the setters, and nothing is
 * validated.
 */
package kd.bos.eye.api.dbmonitor.commons;

/**
 * 被监控的数据库实例：类型（PostgreSQL、MySQL...）、地址 host:port、账号、密码、驱动、系统库名
 */
public class MonitorDB {

    private String type;
    private String address;
    private String account;
    /**
     * Password. Whether it holds stored ciphertext or plain text depends on which MonitorDBDao
     * method built the object.
     */
    private String psd;
    private String jdbcDriver;
    /**
     * Database that Utils.getConnection opens when the caller names no database.
     */
    private String sysDBName;
    /**
     * The six-argument constructor does not set this, so it stays null unless setDes is called.
     */
    private String des;

    public MonitorDB() {
    }

    public MonitorDB(String type, String address, String account, String psd, String jdbcDriver, String sysDBName) {
        this.type = type;
        this.address = address;
        this.account = account;
        this.psd = psd;
        this.jdbcDriver = jdbcDriver;
        this.sysDBName = sysDBName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPsd() {
        return psd;
    }

    public void setPsd(String psd) {
        this.psd = psd;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getSysDBName() {
        return sysDBName;
    }

    public void setSysDBName(String sysDBName) {
        this.sysDBName = sysDBName;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }
}
