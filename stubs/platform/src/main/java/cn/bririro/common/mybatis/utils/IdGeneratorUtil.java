// Stand-in for the platform's id generator: time-ordered unique long ids and UUID text ids.
package cn.bririro.common.mybatis.utils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class IdGeneratorUtil {
    private static final long EPOCH = 1_704_067_200_000L;
    private static final AtomicLong LAST = new AtomicLong();

    private IdGeneratorUtil() {}

    /** Milliseconds since 2024-01-01 shifted by 12 bits, plus a per-millisecond sequence. */
    public static long nextLongId() {
        long candidate = (System.currentTimeMillis() - EPOCH) << 12;
        return LAST.updateAndGet(previous -> Math.max(previous + 1, candidate));
    }

    /** 32 lower-case hex digits (a random UUID without its dashes), the form the ids' readers check. */
    public static String nextUUID() { return UUID.randomUUID().toString().replace("-", ""); }
}
