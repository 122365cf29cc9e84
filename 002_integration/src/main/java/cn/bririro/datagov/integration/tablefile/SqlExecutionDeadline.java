/*
 * Cancels a JDBC Statement that runs past its budget, using one virtual watcher thread per
 * statement and at most 32 watchers process-wide. watch acquires a permit and creates the watcher,
 * and start begins the budget and wakes it. The watcher sleeps the budget, marks a timeout if not
 * closed and expired, and in its finally cancels the statement when timed out and returns the
 * permit. check, successfulMillis and failure let the executing thread report an overrun as
 * SqlExecutionTimeoutException. They must follow start, since they read the budget.
 */
package cn.bririro.datagov.integration.tablefile;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

public final class SqlExecutionDeadline implements AutoCloseable {
  private static final Semaphore SLOTS = new Semaphore(32);
  private final AtomicBoolean closed = new AtomicBoolean();
  private final AtomicBoolean timedOut = new AtomicBoolean();
  private final int seconds;
  private final LongSupplier clock;
  private final CountDownLatch started = new CountDownLatch(1);
  private volatile SqlExecutionBudget budget;
  private Thread watcher;

  public static SqlExecutionDeadline watch(Statement statement, Integer seconds, LongSupplier clock)
      throws SQLException { return new SqlExecutionDeadline(statement, seconds, clock); }

  private SqlExecutionDeadline(Statement statement, Integer seconds, LongSupplier clock)
      throws SQLException {
    this.seconds = SqlExecutionBudget.seconds(seconds);
    this.clock = clock;
    // Fails at once instead of waiting for a free permit.
    if (!SLOTS.tryAcquire()) throw new SQLException("QUERY_EXECUTION_WATCH_BUSY");
    try {
      watcher = Thread.ofVirtual().name("bi-sql-deadline").start(() -> {
        try {
          started.await();
          // Once the budget has run out, the running statement is cancelled.
          Thread.sleep(this.seconds * 1_000L);
          // The sleep starts after start is called, so the budget and the sleep measure nearly the
          // same span.
          if (!closed.get() && budget.expired()) timedOut.set(true);
        } catch (InterruptedException stopped) {
          Thread.currentThread().interrupt();
        } finally {
          try { if (timedOut.get()) statement.cancel(); } catch (SQLException | RuntimeException ignored) {
          } finally { SLOTS.release(); }
        }
      });
    } catch (RuntimeException e) {
      SLOTS.release();
      throw e;
    }
  }

  public void start() {
    // start may run only once per deadline.
    if (budget != null) throw new IllegalStateException("QUERY_EXECUTION_ALREADY_STARTED");
    budget = SqlExecutionBudget.start(seconds, clock);
    started.countDown();
  }
  public int seconds() { return seconds; }

  public void check() throws SQLTimeoutException {
    if (timedOut.get() || budget.expired()) {
      // Setting timedOut before interrupting makes the watcher's finally cancel the statement.
      timedOut.set(true); watcher.interrupt(); throw new SqlExecutionTimeoutException();
    }
  }

  public long successfulMillis() throws SQLTimeoutException {
    if (timedOut.get()) throw new SqlExecutionTimeoutException();
    try { return budget.successfulMillis(); }
    catch (SQLTimeoutException e) { timedOut.set(true); watcher.interrupt(); throw e; }
  }

  public SQLException failure(SQLException e) {
    if (e instanceof SQLTimeoutException || timedOut.get() || budget.expired()) {
      timedOut.set(true); watcher.interrupt(); return new SqlExecutionTimeoutException();
    }
    return e;
  }

  /**
   * Interrupting ends the sleep or wait, and the watcher then returns its permit without
   * cancelling unless a timeout was already marked.
   */
  @Override public void close() { closed.set(true); if (watcher != null) watcher.interrupt(); }
  static int availableSlots() { return SLOTS.availablePermits(); }
}
