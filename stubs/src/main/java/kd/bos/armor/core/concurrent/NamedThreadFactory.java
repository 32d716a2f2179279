// Stand-in for the platform's kd.bos.armor.core.concurrent.NamedThreadFactory: threads named <prefix>-<n>, daemon or not.
package kd.bos.armor.core.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each factory counts from 1 with an atomic counter, so the first thread it makes is named
 * prefix-1.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger id = new AtomicInteger();
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + "-" + id.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}
