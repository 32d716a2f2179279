/*
 * Moves queued operation logs into the database in batches of at most BATCH_INSERT_SIZE (200) per
 * run.
 */
package kd.bos.eye.api.oplog;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时从队列取出操作日志保存至数据库任务类
 *
 */
public class AppenderWork implements Runnable {
    @Override
    public void run() {
        List<OpLogEntity> opLogEntityList = new ArrayList<>();
        // peek ends the loop as soon as the queue is empty.
        for (int i = 0; OpLogManager.peekOpLog() != null && i < OpLogConfig.BATCH_INSERT_SIZE; i++) {
            opLogEntityList.add(OpLogManager.pollOpLog());
        }
        OpLogDbHelper.saveOpLogs(opLogEntityList);
    }
}
