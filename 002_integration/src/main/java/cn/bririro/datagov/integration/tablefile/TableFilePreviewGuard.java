/*
 * Gates each actor's table-file previews and directory queries with two checks in order: a sliding
 * sixty-second count of accepted calls, then a per-actor semaphore bounding calls in flight.
 * Preview and directory traffic use separate maps, so one never uses up the other's budget. A
 * granted Permit must be closed to free its concurrency slot.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.m2.M2IntegrationProperties;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Actor-scoped per-minute rate and concurrency limits, kept separately for previews and directory queries. */
@Component
class TableFilePreviewGuard {
    private final M2IntegrationProperties properties;
    private final Clock clock;
    private final Map<Long, Semaphore> concurrency = new ConcurrentHashMap<>();
    private final Map<Long, Semaphore> directoryConcurrency = new ConcurrentHashMap<>();
    private final Map<Long, ArrayDeque<Long>> rateWindows = new ConcurrentHashMap<>();
    private final Map<Long, ArrayDeque<Long>> directoryWindows = new ConcurrentHashMap<>();

    /**
     * Production constructor; window timestamps come from the UTC system clock.
     */
    @Autowired
    TableFilePreviewGuard(M2IntegrationProperties properties) {
        this(properties, Clock.systemUTC());
    }

    TableFilePreviewGuard(M2IntegrationProperties properties, Clock clock) {
        this.properties = properties;
        this.clock = clock;
    }

    /**
     * Configured limits are clamped to 1..60 per minute and 1..8 concurrent, so queriesPerMinute
     * 100 gives 60 and 0 gives 1.
     */
    Permit acquire(long actorId) {
        return acquire(actorId, rateWindows, concurrency,
                Math.max(1, Math.min(properties.getDoris().getQueriesPerMinute(), 60)),
                Math.max(1, Math.min(properties.getDoris().getMaxConcurrency(), 8)));
    }

    /**
     * Same clamping as previews, but the per-minute ceiling is 600.
     */
    Permit acquireDirectory(long actorId) {
        return acquire(actorId, directoryWindows, directoryConcurrency,
                Math.max(1, Math.min(properties.getDoris().getDirectoryQueriesPerMinute(), 600)),
                Math.max(1, Math.min(properties.getDoris().getDirectoryMaxConcurrency(), 8)));
    }

    private Permit acquire(long actorId, Map<Long, ArrayDeque<Long>> windows,
                           Map<Long, Semaphore> semaphores, int perMinute, int maximum) {
        long now = clock.millis();
        ArrayDeque<Long> window = windows.computeIfAbsent(actorId, ignored -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so each actor's deque is locked; the concurrent map only
        // makes its creation atomic.
        synchronized (window) {
            // Drops timestamps at least 60000 ms old, e.g. at now 100000 every entry up to 40000
            // is removed.
            while (!window.isEmpty() && window.peekFirst() <= now - 60_000L) {
                window.removeFirst();
            }
            if (window.size() >= perMinute) {
                throw new PreviewRejected("PREVIEW_RATE_LIMITED");
            }
            // Recorded before the concurrency check, so a call later refused for concurrency still
            // counts against the rate.
            window.addLast(now);
        }
        // The semaphore is sized with the limit in force at the actor's first call and is not
        // resized afterwards.
        Semaphore semaphore = semaphores.computeIfAbsent(actorId, ignored -> new Semaphore(maximum));
        if (!semaphore.tryAcquire()) {
            throw new PreviewRejected("PREVIEW_CONCURRENCY_LIMITED");
        }
        return semaphore::release;
    }

    /**
     * close is redeclared without throws, so try-with-resources needs no checked-exception
     * handling.
     */
    @FunctionalInterface
    interface Permit extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * The message is the rejection code, PREVIEW_RATE_LIMITED or PREVIEW_CONCURRENCY_LIMITED.
     */
    static final class PreviewRejected extends RuntimeException {
        PreviewRejected(String code) {
            super(code);
        }
    }
}
