/*
 * Writes replicated rows into local tables: call walks the per-table map and, for each table,
 * opens one Table from the shared connection and submits each row list as its own batch. The
 * UUID-list keys of the inner map are not read here; only their row lists are used.
 */
package org.apache.hadoop.hbase.replication.regionserver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Table;

/**
 * Applies the given rows, grouped per table, as batches through the given connection.
 */
@InterfaceAudience.Private
public class WALReplicationCallable implements Callable<Void> {
  private Map<TableName, Map<List<UUID>, List<Row>>> rowMap;
  private Connection connection;

  public WALReplicationCallable(Map<TableName, Map<List<UUID>, List<Row>>> rowMap,
      Connection connection) {
    this.rowMap = rowMap;
    this.connection = connection;
  }

  @Override
  public Void call() throws IOException {
    for (Map.Entry<TableName, Map<List<UUID>, List<Row>>> entry : rowMap.entrySet()) {
      batch(entry.getKey(), entry.getValue().values());
    }
    return null;
  }

  private void batch(TableName tableName, Collection<List<Row>> allRows) throws IOException {
    // A table with no row groups is skipped before any Table is opened.
    if (allRows.isEmpty()) {
      return;
    }
    try (Table table = connection.getTable(tableName)) {
      for (List<Row> rows : allRows) {
        table.batch(rows, null);
      }
    } catch (InterruptedException ix) {
      // An interrupt during batch is rethrown as InterruptedIOException with the original as
      // cause, so call keeps its IOException-only signature.
      throw (InterruptedIOException) new InterruptedIOException().initCause(ix);
    }
  }

}
