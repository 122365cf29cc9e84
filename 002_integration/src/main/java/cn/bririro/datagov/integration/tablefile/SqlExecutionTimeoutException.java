/*
 * Timeout exception carrying QUERY_EXECUTION_TIMEOUT, shared by the budget and deadline checks.
 */
package cn.bririro.datagov.integration.tablefile;

import java.sql.SQLTimeoutException;

public final class SqlExecutionTimeoutException extends SQLTimeoutException {
  public SqlExecutionTimeoutException() {
    super(SqlExecutionBudget.TIMEOUT_CODE);
  }
}
