/*
 * HTTP handler that reads poolName, count, sleepMs and cloudId from the request, gets or creates
 * that pool, and submits count tasks that each just sleep. It replies with JSON giving how many
 * tasks the pool accepted and how many it refused. Defaults are taskTest, 10 and 1000 ms; cloudId
 * has no default and is passed through as given, possibly null.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.unifiedthreadpool.helper.ThreadPoolHelper;
import kd.bos.util.JSONUtils;

/**
 * 线程池任务测试：向本节点的优先级线程池 poolName（所属云 cloudId）提交 count 个各运行 sleepMs 毫秒的任务，
 * 以便在线程池页面观察其活动
 */
public class ThreadPoolTaskHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = getParams(exchange, false);
        String poolName = params.getOrDefault("poolName", "taskTest");
        // A non-numeric count or sleepMs throws NumberFormatException before any task is
        // submitted.
        int count = Integer.parseInt(params.getOrDefault("count", "10"));
        long sleepMs = Long.parseLong(params.getOrDefault("sleepMs", "1000"));

        ThreadPoolExecutor pool = ThreadPoolHelper.getOrCreatePool(poolName, params.get("cloudId"));
        int rejected = 0;
        // Example: count 10 against a pool that refuses 3 gives submitted 7 and rejected 3. A
        // count of 0 or less submits nothing and reports 0 and 0.
        for (int i = 0; i < count; i++) {
            try {
                pool.execute(() -> {
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the pool thread still sees the interrupt
                        // after the task ends early.
                        Thread.currentThread().interrupt();
                    }
                });
            } catch (RejectedExecutionException e) {
                // A refusal does not stop the loop; the remaining tasks are still offered to the
                // pool.
                rejected++;
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("poolName", poolName);
        data.put("submitted", count - rejected);
        data.put("rejected", rejected);
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
