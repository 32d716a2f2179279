// Stand-in for the platform's kd.bos.threads.ThreadPools: creates named daemon pools on java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.max(1, maxSize), Math.max(1, maxSize), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory(name));
        executor.allowCoreThreadTimeOut(coreSize < maxSize);
        return new ThreadPool(executor);
    }

    /** runs the task once in a thread of its own */
    public static void executeOnce(String name, Runnable task) {
        threadFactory(name).newThread(task).start();
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
