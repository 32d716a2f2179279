package kd.bos.eye.api.oplog;

import java.time.format.DateTimeFormatter;

/**
 * 定义操作日志相关的使用到的常量
 *
 */
public class OpLogConfig {
    /**
     * 队列默认容量
     */
    public static final int DEFAULT_QUEUE_SIZE = 256;

    /**
     * 批量插入操作日志的数量
     */
    public static final int BATCH_INSERT_SIZE =200;

    /**
     * ScheduledExecutorService 线程池的默认线程数
     */
    public static final int DEFAULT_THREAD_COUNT = 2;

    /**
     * 清理历史操作日志任务的执行间隔(天)
     */
    public static final int CLEAN_HISTORY_TRIGGER_TIME = 1;

    /**
     * 历史操作日志保存天数在DB中的Key
     */
    public static final String OPLOG_SAVE_DAYS_KEY = "monitor.oplog.save.days";

    /**
     * 操作日志入队等待超时时间(毫秒)
     */
    public static final long OFFER_TIMEOUT_MILLIS =500;

    /**
     * 第一次写数据库任务延迟间隔
     */
    public static final long DELAY_TIME = 5000;

    /**
     * 前端传过来的时间格式
     */
    public static final DateTimeFormatter FRONT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 操作日志是否会开启
     */
    public static final String ENABLE_KEY = "monitor.oplog.enable";

}
