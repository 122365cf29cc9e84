/*
 * Replication filter by table name: user-table and ACL-table entries pass through unchanged, and
 * other system-table entries are dropped.
 */
package org.apache.hadoop.hbase.replication;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.security.access.AccessControlLists;
import org.apache.hadoop.hbase.wal.WAL;

/**
 * Skips WAL edits for all System tables except for ACL.
 */
@InterfaceAudience.Private
public class SystemTableWALEntryFilterAllowACL implements WALEntryFilter {

  @Override
  public WAL.Entry filter(WAL.Entry entry) {
    TableName tableName = entry.getKey().getTablename();
    // Returning null tells the caller the entry is filtered out.
    if (tableName.isSystemTable() && !AccessControlLists.ACL_TABLE_NAME.equals(tableName)) {
      return null;
    }
    return entry;
  }
}
