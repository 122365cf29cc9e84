/*
 * Tracks a per-query budget of 1 to 5 seconds, defaulting to 5 when null, against an injected
 * nanosecond clock read once at creation. A clock that moved backwards counts as exhausted.
 * successfulMillis returns elapsed milliseconds only while still inside the budget.
 */
package cn.bririro.datagov.integration.tablefile;

import java.sql.SQLTimeoutException;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class SqlExecutionBudget {
  public static final String TIMEOUT_CODE = "QUERY_EXECUTION_TIMEOUT";
  private final int seconds;
  private final long started;
  private final LongSupplier clock;

  public static int seconds(Integer value) {
    if (value == null) return 5;
    if (value < 1 || value > 5) throw new IllegalArgumentException("QUERY_EXECUTION_BUDGET_INVALID");
    return value;
  }

  public static SqlExecutionBudget start(Integer value, LongSupplier nanoClock) {
    return new SqlExecutionBudget(seconds(value), nanoClock);
  }

  private SqlExecutionBudget(int seconds, LongSupplier clock) {
    this.seconds = seconds;
    this.clock = Objects.requireNonNull(clock);
    started = clock.getAsLong();
  }

  public int seconds() { return seconds; }
  public boolean expired() {
    long elapsed = clock.getAsLong() - started;
    // The long literal keeps the product out of int range. Five seconds is 5_000_000_000 ns, so
    // elapsed time at or beyond that has expired.
    return elapsed < 0 || elapsed >= seconds * 1_000_000_000L;
  }
  public void check() throws SQLTimeoutException {
    if (expired()) throw new SqlExecutionTimeoutException();
  }
  public long successfulMillis() throws SQLTimeoutException {
    long elapsed = clock.getAsLong() - started;
    if (elapsed < 0 || elapsed >= seconds * 1_000_000_000L) throw new SqlExecutionTimeoutException();
    // Truncates, so 1_999_999 ns reports 1 ms.
    return elapsed / 1_000_000L;
  }
}
