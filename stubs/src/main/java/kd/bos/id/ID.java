// Stand-in for the platform's kd.bos.id.ID: unique, increasing long ids (milliseconds shifted, plus a counter).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long candidate = System.currentTimeMillis() << 12;
        return LAST.updateAndGet(last -> Math.max(last + 1, candidate));
    }
}
