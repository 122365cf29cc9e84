/*
 * Ties a JDBC Statement to an execution flag kept in Redis: the query counts as alive only while
 * the execution key holds the string "RUNNING". watch() checks once at construction. When an
 * execution is given, it also starts a virtual thread that polls every 200 ms and cancels the
 * statement once the flag is gone or cannot be read. close() stops the poller, so the object
 * should span the statement's use in try-with-resources. With a null execution the check always
 * passes and no thread starts.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.common.redis.utils.RedisUtils;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsExecution;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.redisson.client.codec.StringCodec;

final class NativeQueryCancellation implements AutoCloseable {
    private final AtomicBoolean closed = new AtomicBoolean();
    private final BooleanSupplier running;
    private final Statement statement;
    private Thread watcher;

    /**
     * Checks ownership and the running flag before work starts. It throws
     * IllegalArgumentException, while check() throws SQLException with the same code.
     */
    static void requireRunning(AnalyticsExecution execution, long actor, long department) {
        if (execution == null) return;
        execution.requireActor(actor, department);
        if (!running(execution)) throw new IllegalArgumentException("QUERY_CANCELLED_OR_EXPIRED");
    }

    private static boolean running(AnalyticsExecution execution) {
        return "RUNNING".equals(RedisUtils.getClient()
                .<String>getBucket(execution.key(), StringCodec.INSTANCE).get());
    }

    static NativeQueryCancellation watch(AnalyticsExecution execution, Statement statement) throws SQLException {
        return new NativeQueryCancellation(execution == null ? () -> true : () -> running(execution),
                statement, execution != null);
    }

    NativeQueryCancellation(BooleanSupplier running, Statement statement, boolean poll) throws SQLException {
        this.running = running;
        this.statement = statement;
        check();
        // polls the running flag and cancels the statement once it is gone
        if (poll) watcher = Thread.ofVirtual().name("bi-statement-cancellation").start(() -> {
            try {
                while (!closed.get()) {
                    Thread.sleep(200);
                    // closed is checked again after the sleep, so a watcher woken after close()
                    // does not cancel the statement.
                    if (!closed.get() && !isRunning()) {
                        cancel();
                        return;
                    }
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private boolean isRunning() {
        // A failed Redis read counts as not running, so an unreadable flag also cancels the query.
        try { return running.getAsBoolean(); } catch (RuntimeException unavailable) { return false; }
    }

    void check() throws SQLException {
        if (!isRunning()) {
            cancel();
            throw new SQLException("QUERY_CANCELLED_OR_EXPIRED");
        }
    }

    private void cancel() {
        // Cancel errors are ignored so that polling and check() are not disrupted by a statement
        // that cannot be cancelled.
        try { statement.cancel(); } catch (SQLException | RuntimeException ignored) {}
    }

    @Override public void close() {
        closed.set(true);
        if (watcher != null) watcher.interrupt();
    }
}
