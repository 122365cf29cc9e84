/*
 * Throttles SQL debug executions. acquire first applies a per-actor sliding limit of 10 requests
 * per 60 seconds, then takes one of 8 global slots and the actor's single slot, returning a
 * Permit. The caller registers its JDBC Statement on the permit under the request id, so cancel
 * can reach it from another thread. The caller must close the permit to unregister the statement
 * and free both slots. Every rejection is a Rejected exception carrying a code string.
 */
package cn.bririro.datagov.integration.codedevelopment;

import java.sql.Statement;
import java.time.Clock;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Component;

@Component
class CodeDevelopmentExecutionGuard {
    private static final int MAX_REQUESTS_PER_MINUTE = 10;
    private static final long WINDOW_MILLIS = 60_000L;
    private final Clock clock;
    /**
     * This fair semaphore caps concurrent executions across all actors at 8.
     */
    private final Semaphore global = new Semaphore(8, true);
    /**
     * Each actor gets one fair single-permit semaphore, created lazily and never removed, so an
     * actor runs at most one statement at a time.
     */
    private final Map<Long, Semaphore> actors = new ConcurrentHashMap<>();
    /**
     * Accepted request timestamps per actor, oldest first, guarded by synchronizing on the deque
     * itself.
     */
    private final Map<Long, Deque<Long>> requestTimes = new ConcurrentHashMap<>();
    private final Map<String, ActiveStatement> activeStatements = new ConcurrentHashMap<>();

    CodeDevelopmentExecutionGuard() {
        this(Clock.systemUTC());
    }

    CodeDevelopmentExecutionGuard(Clock clock) {
        this.clock = clock;
    }

    /**
     * The rate check runs before the slot checks, so an attempt rejected for concurrency still
     * consumes a rate slot.
     */
    Permit acquire(long actorId, String requestId) {
        enforceRate(actorId);
        Semaphore actor = actors.computeIfAbsent(actorId, ignored -> new Semaphore(1, true));
        // The global slot is taken before the actor slot and released if the actor slot fails, so
        // a failed acquire holds nothing.
        if (!global.tryAcquire()) {
            throw new Rejected("SQL_DEBUG_GLOBAL_CONCURRENCY_LIMIT");
        }
        if (!actor.tryAcquire()) {
            global.release();
            throw new Rejected("SQL_DEBUG_ACTOR_CONCURRENCY_LIMIT");
        }
        return new Permit(actorId, requestId, actor);
    }

    boolean cancel(String requestId, long actorId) {
        ActiveStatement active = activeStatements.get(requestId);
        // Only the owning actor may cancel. An unknown id, a different actor or a cancel that
        // throws all return false.
        if (active != null && active.actorId() == actorId) {
            try {
                active.statement().cancel();
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    // Sliding window: drop timestamps older than the window, then count the rest.
    private void enforceRate(long actorId) {
        long now = clock.millis();
        Deque<Long> times = requestTimes.computeIfAbsent(actorId, ignored -> new ArrayDeque<>());
        synchronized (times) {
            // An entry at t=0 is dropped once now reaches 60000, so at most 10 requests are
            // accepted within any 60-second span.
            while (!times.isEmpty() && now - times.peekFirst() >= WINDOW_MILLIS) {
                times.removeFirst();
            }
            if (times.size() >= MAX_REQUESTS_PER_MINUTE) {
                throw new Rejected("SQL_DEBUG_RATE_LIMIT");
            }
            times.addLast(now);
        }
    }

    final class Permit implements AutoCloseable {
        private final long actorId;
        private final String requestId;
        private final Semaphore actor;
        /**
         * This flag makes close idempotent, so the semaphores are released exactly once.
         */
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile ActiveStatement registered;

        private Permit(long actorId, String requestId, Semaphore actor) {
            this.actorId = actorId;
            this.requestId = requestId;
            this.actor = actor;
        }

        void register(Statement statement) {
            ActiveStatement entry = new ActiveStatement(actorId, statement);
            // A second registration under the same request id is rejected, leaving the first entry
            // in place.
            ActiveStatement previous = activeStatements.putIfAbsent(
                requestId,
                entry
            );
            if (previous != null) {
                throw new Rejected("SQL_DEBUG_REQUEST_ALREADY_ACTIVE");
            }
            registered = entry;
        }

        void unregister() {
            ActiveStatement entry = registered;
            if (entry != null) {
                // The two-argument remove deletes only this permit's own entry, never another
                // permit's entry for the same id.
                activeStatements.remove(requestId, entry);
            }
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                unregister();
                actor.release();
                global.release();
            }
        }
    }

    record ActiveStatement(long actorId, Statement statement) {
    }

    static final class Rejected extends RuntimeException {
        Rejected(String code) {
            super(code);
        }
    }
}
