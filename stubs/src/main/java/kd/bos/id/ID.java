// Stand-in of the host platform: unique long ids, all above 2^31.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong next = new AtomicLong((1L << 31) + 1000L);

    public static long genLongId() {
        return next.incrementAndGet();
    }
}
