/*
 * Contract for reading the statements a monitored database is running now. Each returned element
 * is one process-list row, shaped by the limit and filterTime in the parameter.
 */
package kd.bos.eye.api.dbmonitor.service;

import java.util.List;

import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessInfoVo;

/**
 * 查询数据库正在执行的 SQL（进程列表），失败时抛出带驱动错误信息的 kd.bos.eye.api.log.KDException
 */
public interface ProcessListExecutor {

    List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam param);
}
