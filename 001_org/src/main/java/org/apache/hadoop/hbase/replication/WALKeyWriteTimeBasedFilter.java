/*
 * Filter that drops WAL entries written before a cutoff time fixed at construction.
 */
package org.apache.hadoop.hbase.replication;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.wal.WAL;

@InterfaceAudience.Private
public class WALKeyWriteTimeBasedFilter implements WALEntryFilter {
  private long baseWriteTime = Long.MIN_VALUE;
  
  public WALKeyWriteTimeBasedFilter(long currentTime) {
    baseWriteTime = currentTime;
  }

  @Override
  public WAL.Entry filter(WAL.Entry entry) {
    long writeTime = entry.getKey().getWriteTime();
    // The comparison is strict, so an entry written exactly at the cutoff is kept; returning null
    // drops it.
    if (writeTime < baseWriteTime) {
      return null;
    }
    return entry;
  }
}
