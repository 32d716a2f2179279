/*
 * Starts async-profiler on this process and records the run as RUNNING in FlameGraphsCache under a
 * new id. It then schedules a stop on a single daemon thread, which stores the resulting html with
 * OK, or the failure with ERROR. The id is returned at once and can be used to look the run up in
 * the cache.
 */
package kd.bos.eye.api.flamegraphs.profiler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.api.flamegraphs.Event;
import kd.bos.eye.api.flamegraphs.FlameGraphsMsg;
import kd.bos.eye.api.flamegraphs.Status;
import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import one.profiler.AsyncProfiler;

/**
 * 使用 async-profiler 对本进程采样，采样结束后把火焰图 html 放入 FlameGraphsCache
 */
public class MyAsyncProfiler {

    private static final Log LOGGER = LogFactory.getLog(MyAsyncProfiler.class);

    private static final ScheduledExecutorService STOP_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Monitor-AsyncProfiler");
        // A daemon thread does not keep the JVM alive, so a stop still waiting at shutdown never
        // runs.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 开始采样，seconds 秒后停止并生成火焰图
     * @return 火焰图id
     */
    public static synchronized String execute(int seconds, List<Event> events) {
        // A random UUID with its dashes removed, leaving 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            AsyncProfiler profiler = AsyncProfiler.getInstance();
            // Only the first event is used, inserted into the command through its string form. An
            // empty list throws here and is recorded as ERROR under the returned id.
            profiler.execute("start,event=" + events.get(0));
            FlameGraphsCache.put(id, new FlameGraphsMsg(Status.RUNNING, ""), null);
            STOP_EXECUTOR.schedule(() -> stop(profiler, id), seconds, TimeUnit.SECONDS);
        } catch (Throwable e) {
            LOGGER.error("async profiler start error", e);
            // String.valueOf turns a null message into the text "null" rather than storing null.
            FlameGraphsCache.put(id, new FlameGraphsMsg(Status.ERROR, String.valueOf(e.getMessage())), null);
        }
        return id;
    }

    private static void stop(AsyncProfiler profiler, String id) {
        try {
            String html = profiler.execute("stop,flamegraph");
            FlameGraphsCache.put(id, new FlameGraphsMsg(Status.OK, ""), html);
        } catch (Throwable e) {
            LOGGER.error("async profiler stop error", e);
            FlameGraphsCache.put(id, new FlameGraphsMsg(Status.ERROR, String.valueOf(e.getMessage())), null);
        }
    }
}
