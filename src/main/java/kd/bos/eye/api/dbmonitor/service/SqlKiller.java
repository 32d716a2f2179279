/*
 * Contract for ending a session on a monitored database.
 */
package kd.bos.eye.api.dbmonitor.service;

import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;

/**
 * 结束数据库会话
 */
public interface SqlKiller {

    void kill(KillSqlParam param);
}
