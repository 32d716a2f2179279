/*
 * Scheduled task that runs one purge of expired operation logs.
 */
package kd.bos.eye.api.oplog;

/**
 * 清理历史数据定时任务类
 *
 */
public class CleanHistoryWork implements Runnable {
    @Override
    public void run() {
        OpLogDbHelper.deleteExpiredOpLog();
    }
}
