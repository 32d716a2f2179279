/*
 * Buffers operation logs in a bounded queue of 256 entries shared by writers and the scheduled
 * appender. Loading the class starts OpLogTaskService, so the scheduled tasks begin the first time
 * this class is used.
 */
package kd.bos.eye.api.oplog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作日志管理类,提供操作日志记录器,将日志存储到阻塞队列的方式,以及从队列取出记录的方式
 *
 */
public class OpLogManager {

    private static final Log logger = LogFactory.getLog(OpLogManager.class);
    private static final BlockingQueue<OpLogEntity> BLOCKING_QUEUE = new ArrayBlockingQueue<>(OpLogConfig.DEFAULT_QUEUE_SIZE);

    static {
        (new OpLogTaskService()).start();
    }

    public static OpLogger getLogger() {
        return new OpLoggerImpl();
    }

    static void offerOpLog(OpLogEntity opLogEntity) {
        try {
            // Waits up to 500 ms for room; if the queue stays full, offer returns false and the
            // entry is not kept.
            BLOCKING_QUEUE.offer(opLogEntity, OpLogConfig.OFFER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("OpLog offer to BLOCKING_QUEUE is interrupted. ", e);
        }
    }

    static OpLogEntity pollOpLog() {
        return BLOCKING_QUEUE.poll();
    }

    static OpLogEntity peekOpLog() {
        return BLOCKING_QUEUE.peek();
    }
}
