/*
 * Mutable holder for one recorded access to an illegal file path: the path, the tenant and account
 * involved, the last access time and a message, keyed by a numeric id.
 */
package kd.bos.eye.api.filemanager;

import java.time.LocalDateTime;

/**
 * 非法路径访问记录（表 T_MONITOR_ILLEGALFILEPATH 的一行）
 */
public class IllegalPathRecordInfo {

    /**
     * id is a primitive long, so an unset id reads 0 rather than null.
     */
    private long id;
    private String path;
    private String tenantId;
    private String accountId;
    /**
     * Unlike the string fields elsewhere, this is a LocalDateTime, and it carries no time zone.
     */
    private LocalDateTime lastAccessTime;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public LocalDateTime getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(LocalDateTime lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
