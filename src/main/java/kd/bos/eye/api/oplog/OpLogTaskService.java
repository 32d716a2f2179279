/*
 * Runs the operation log background work on one pool of two daemon threads, which do not keep the
 * JVM alive. start schedules the queue-to-database appender and the daily purge;
 * registScheduleWork adds more fixed-delay tasks to the same pool.
 */
package kd.bos.eye.api.oplog;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 操作日志定时任务服务类
 *
 */
public class OpLogTaskService {

    private static final AtomicInteger threadNumber = new AtomicInteger(1);

    private static final ScheduledExecutorService SERVICE = Executors.newScheduledThreadPool(OpLogConfig.DEFAULT_THREAD_COUNT, runnable -> {
        Thread t = new Thread(runnable, "OpLogTaskService-thread-" + threadNumber.getAndIncrement());
        t.setDaemon(true);
        return t;
    });

    /**
     * 注册定时任务
     * 第一个任务,程序启动指定延迟后启动,定时从队列取出操作日志保存至数据库
     * 第二个任务,定时删除数据库中超过保存天数的操作日志;
     */
    public void start() {
        // First run 5 s after start, then 1 s after each run ends; at 200 entries per run that
        // drains at most about 200 logs per second.
        SERVICE.scheduleWithFixedDelay(new AppenderWork(), OpLogConfig.DELAY_TIME, 1000, TimeUnit.MILLISECONDS);
        // The purge waits until the next 01:00, then repeats 86400 seconds after each run
        // finishes.
        SERVICE.scheduleWithFixedDelay(new CleanHistoryWork(), getInitialDelay(), TimeUnit.DAYS.toSeconds(OpLogConfig.CLEAN_HISTORY_TRIGGER_TIME), TimeUnit.SECONDS);
    }

    /**
     * @param command      线程任务
     * @param initialDelay 首次执行延迟间隔
     * @param delay        每次执行任务的间隔
     * @param unit         延迟间隔时间单位
     */
    public static void registScheduleWork(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        SERVICE.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    /**
     * 获取第一次启动任务的延迟时间
     *
     * @return 当前时间与凌晨01点的时间间隔
     */
    private long getInitialDelay() {
        ZonedDateTime now = ZonedDateTime.now();
        // Targets 01:00:00 today and moves to tomorrow if that has passed: at 14:30 the delay is
        // 37800 s, at 00:20 it is 2400 s.
        ZonedDateTime nextRun = now.withHour(1).withMinute(0).withSecond(0);
        if (now.compareTo(nextRun) > 0) {
            nextRun = nextRun.plusDays(1);
        }
        Duration duration = Duration.between(now, nextRun);
        return duration.getSeconds();
    }
}
