/*
 * Connection details inherited from MonitorDB, plus the process-list limits. Unset fields stay 0.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * 进程列表查询参数：最多 limit 条，只取已执行 filterTime 毫秒以上的
 */
public class ProcessExecParam extends MonitorDB {

    private int limit;
    private long filterTime;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public long getFilterTime() {
        return filterTime;
    }

    public void setFilterTime(long filterTime) {
        this.filterTime = filterTime;
    }
}
