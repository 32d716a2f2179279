/*
 * Runs blocking query tasks on a fixed pool of four daemon threads while the caller waits for the
 * result up to a timeout. The caller never sees an exception: interruption, timeout and task
 * failure all return null, and the task is cancelled with interruption.
 */
package kd.bos.eye.api.dtx;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>分布式事务报表的查询线程池：按账套切换上下文的数据库查询放在池线程中执行，不影响http线程<p/>
 */
public class ThreadPoolUtils {

    private static final Log logger = LogFactory.getLog(ThreadPoolUtils.class);

    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * Daemon threads do not keep the JVM alive, and the counter gives each thread a distinct
     * numbered name.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "monitor-dtx-query-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * 提交任务并等待结果，失败或超时返回null
     */
    public static <T> T submit(Callable<T> task) {
        Future<T> future = POOL.submit(task);
        try {
            // The timeout comes from a system property read on every call and defaults to 60
            // seconds.
            return future.get(Long.getLong("monitor.dtx.query.timeout", 60), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before cancelling the task.
            Thread.currentThread().interrupt();
            future.cancel(true);
        } catch (Exception e) {
            // Covers timeout and exceptions thrown by the task. cancel(true) interrupts the pool
            // thread if it is still running.
            future.cancel(true);
            logger.error("dtx query task failed. Error: ", e);
        }
        return null;
    }
}
