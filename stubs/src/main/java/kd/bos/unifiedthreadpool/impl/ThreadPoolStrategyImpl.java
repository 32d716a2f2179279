// Stand-in for the platform's kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl: the limits a priority pool's settings must keep.
package kd.bos.unifiedthreadpool.impl;

public class ThreadPoolStrategyImpl {
    public static int THREAD_MAX_THRESHOLD = 500;
    public static int THREAD_OVERFLOW_THRESHOLD = 50;
    public static int THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = 1000;
}
