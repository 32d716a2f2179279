/*
 * Connection details inherited from MonitorDB, plus session identifiers handed to SqlKiller.kill.
 * Among pid, sid and serial_, only setters are defined, and only id has a getter.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * 杀 SQL 参数：会话 id（PostgreSQL 为 pid，Oracle 为 sid + serial#）
 */
public class KillSqlParam extends MonitorDB {

    private String id;
    private String pid;
    private String sid;
    private String serial_;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSerial_(String serial_) {
        this.serial_ = serial_;
    }
}
