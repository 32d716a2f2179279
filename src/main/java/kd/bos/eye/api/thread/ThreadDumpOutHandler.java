/*
 * Builds a jstack-style text dump of every thread in this JVM from ThreadMXBean, writes it to the
 * log at info level and returns the same text as a plain-text HTTP reply. Each thread gets a
 * header line with its name, id and state, plus the lock it waits on and that lock's owner when
 * present, followed by its stack frames. A deadlock count line is added only when the bean reports
 * deadlocked threads.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 打印本节点线程堆栈（jstack格式）到日志，并返回文本
 */
public class ThreadDumpOutHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(ThreadDumpOutHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        StringBuilder sb = new StringBuilder("Full thread dump:\n\n");
        // Passing true, true also requests locked monitors and synchronizers, although only the
        // name, lock and stack fields are printed.
        for (java.lang.management.ThreadInfo info : mxBean.dumpAllThreads(true, true)) {
            sb.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId())
                    .append(' ').append(info.getThreadState());
            if (info.getLockName() != null) {
                sb.append(" on ").append(info.getLockName());
            }
            if (info.getLockOwnerName() != null) {
                sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
            }
            sb.append('\n');
            for (StackTraceElement ste : info.getStackTrace()) {
                sb.append("\tat ").append(ste).append('\n');
            }
            sb.append('\n');
        }
        // findDeadlockedThreads returns null, not an empty array, when no threads are deadlocked,
        // hence the null check.
        long[] deadLocked = mxBean.findDeadlockedThreads();
        if (deadLocked != null) {
            sb.append("Found ").append(deadLocked.length).append(" deadlocked threads.\n");
        }
        String dump = sb.toString();
        log.info(dump);

        // The length is taken from the encoded bytes rather than the string, because a non-ASCII
        // thread name takes several bytes in UTF-8.
        byte[] bytes = dump.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
