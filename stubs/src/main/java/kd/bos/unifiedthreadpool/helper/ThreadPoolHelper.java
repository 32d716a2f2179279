// Stand-in for the platform's kd.bos.unifiedthreadpool.helper.ThreadPoolHelper: this node's priority pools, each a
// java.util.concurrent.ThreadPoolExecutor named poolName of cloud cloudId, created on first use.
package kd.bos.unifiedthreadpool.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

public class ThreadPoolHelper {

    private static final Map<String, ThreadPoolExecutor> pools = new ConcurrentHashMap<>();
    private static final Map<String, String> cloudIds = new ConcurrentHashMap<>();

    public static ThreadPoolExecutor getOrCreatePool(String poolName, String cloudId) {
        return pools.computeIfAbsent(poolName, name -> {
            cloudIds.put(name, cloudId == null ? "" : cloudId);
            AtomicInteger no = new AtomicInteger();
            ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 10, 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD),
                    r -> {
                        Thread t = new Thread(r, name + "-" + no.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
            executor.allowCoreThreadTimeOut(true);
            return executor;
        });
    }

    public static List<ThreadPoolInfo> getAllThreadPoolInfo() {
        List<ThreadPoolInfo> list = new ArrayList<>(pools.size());
        pools.forEach((name, executor) -> {
            ThreadPoolInfo info = new ThreadPoolInfo();
            info.setPoolName(name);
            info.setCloudId(cloudIds.get(name));
            info.setCoreSize(executor.getCorePoolSize());
            info.setMaxSize(executor.getMaximumPoolSize());
            info.setQueueSize(executor.getQueue().size() + executor.getQueue().remainingCapacity());
            info.setPoolSize(executor.getPoolSize());
            info.setActiveCount(executor.getActiveCount());
            info.setQueueCount(executor.getQueue().size());
            info.setCompletedTaskCount(executor.getCompletedTaskCount());
            list.add(info);
        });
        return list;
    }

    public static void setThreadPoolConfig(ThreadPoolInfo info) throws Exception {
        ThreadPoolExecutor executor = pools.get(info.getPoolName());
        if (executor == null) {
            throw new Exception("thread pool " + info.getPoolName() + " not found");
        }
        if (info.getMaxSize() < 1 || info.getMaxSize() > ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD) {
            throw new Exception("maxSize must be within 1.." + ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD);
        }
        if (info.getCoreSize() < 0 || info.getCoreSize() > info.getMaxSize()) {
            throw new Exception("coreSize must be within 0..maxSize");
        }
        if (info.getMaxSize() < executor.getCorePoolSize()) {
            executor.setCorePoolSize(info.getCoreSize());
            executor.setMaximumPoolSize(info.getMaxSize());
        } else {
            executor.setMaximumPoolSize(info.getMaxSize());
            executor.setCorePoolSize(info.getCoreSize());
        }
    }
}
