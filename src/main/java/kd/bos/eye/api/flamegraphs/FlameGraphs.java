/*
 * Static facade that passes flame graph status lookups, result streams and removals to
 * FlameGraphsCache. remove handles the given ids one by one and does nothing when none are given.
 */
package kd.bos.eye.api.flamegraphs;

import java.io.InputStream;

import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;

public class FlameGraphs {

    public static FlameGraphsMsg getMsg(String id) {
        return FlameGraphsCache.getMsg(id);
    }

    public static InputStream getInputStream(String id) {
        return FlameGraphsCache.getInputStream(id);
    }

    public static void remove(String... ids) {
        for (String id: ids) {
            FlameGraphsCache.remove(id);
        }
    }
}
