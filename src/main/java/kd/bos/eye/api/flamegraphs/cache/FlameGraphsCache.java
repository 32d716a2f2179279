/*
 * Static in-memory store keyed by flame graph id: one map holds the status message and the other
 * holds the finished html as UTF-8 bytes. Both are concurrent maps, so the profiler's stop thread
 * and readers can use them at the same time.
 */
package kd.bos.eye.api.flamegraphs.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.flamegraphs.FlameGraphsMsg;

/**
 * 本节点火焰图生成状态和结果（html）缓存
 */
public class FlameGraphsCache {

    private static final Map<String, FlameGraphsMsg> MSG_MAP = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FILE_MAP = new ConcurrentHashMap<>();

    public static void put(String id, FlameGraphsMsg msg, String html) {
        // A null html leaves any earlier bytes in place and replaces only the message. The bytes
        // are stored before the message, so a reader that sees the new message also finds the
        // html.
        if (html != null) {
            FILE_MAP.put(id, html.getBytes(StandardCharsets.UTF_8));
        }
        MSG_MAP.put(id, msg);
    }

    public static FlameGraphsMsg getMsg(String id) {
        return MSG_MAP.get(id);
    }

    public static InputStream getInputStream(String id) {
        byte[] bytes = FILE_MAP.get(id);
        // Each call wraps the bytes in a fresh stream, so several readers can read the same graph.
        // null means no html is stored.
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public static void remove(String id) {
        MSG_MAP.remove(id);
        FILE_MAP.remove(id);
    }
}
