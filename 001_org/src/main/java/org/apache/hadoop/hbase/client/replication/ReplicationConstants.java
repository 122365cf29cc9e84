package org.apache.hadoop.hbase.client.replication;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

/**
 * Metric names used for replication.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class ReplicationConstants {
  /** Replication of source queue of log file size */
  public static final String SOURCE_SIZE_OF_LOG_QUEUE = "SizeOfLogQueue";

  /** Replication of source age of last shipped op */
  public static final String SOURCE_AGE_OF_LAST_SHIPPED_OP = "AgeOfLastShippedOp";

  /** Replication of source timestamps of last shipped op */
  public static final String SOURCE_TIMESTAMPS_OF_LAST_SHIPPED_OP = "TimeStampsOfLastAppliedOp";

  /** Replication of source shipped batches */
  public static final String SOURCE_SHIPPED_BATCHES = "ShippedBatches";

  /** Replication of source shipped bytes */
  public static final String SOURCE_SHIPPED_BYTES = "ShippedBytes";

  /** Replication of source shipped Ops */
  public static final String SOURCE_SHIPPED_OPS = "ShippedOps";

  /** Replication of source log read in bytes */
  public static final String SOURCE_LOG_READ_IN_BYTES = "LogReadInBytes";

  /** Replication of source log read in edits */
  public static final String SOURCE_LOG_READ_IN_EDITS = "LogEditsRead";

  /** Replication of source log edits filtered */
  public static final String SOURCE_LOG_EDITS_FILTERED = "LogEditsFiltered";

  /** Replication of source shipped hfiles */
  public static final String SOURCE_SHIPPED_HFILES = "ShippedHFiles";

  /** Replication of source size of hfile refs queue */
  public static final String SOURCE_SIZE_OF_HFILE_REFS_QUEUE = "SizeOfHFileRefsQueue";

  /** Replication of source size of log to replicate */
  public static final String SOURCE_SIZE_OF_LOG_TO_REPLICATE = "SizeOfLogToReplicate";

  /** Replication of source time for log to replicate */
  public static final String SOURCE_TIME_FOR_LOG_TO_REPLICATE = "TimeForLogToReplicate";

  /** Replication of source failed replication attempts */
  public static final String SOURCE_FAILED_REPLICATION_ATTEMPTS = "FailedReplicationAttempts";

  /** Replication of sink age of last applied op */
  public static final String SINK_AGE_OF_LAST_APPLIED_OP = "AgeOfLastAppliedOp";

  /** Replication of sink applied batches */
  public static final String SINK_APPLIED_BATCHES = "AppliedBatches";

  /** Replication of sink applied ops */
  public static final String SINK_APPLIED_OPS = "AppliedOps";

  /** Replication of sink applied hfiles */
  public static final String SINK_APPLIED_HFILES = "AppliedHFiles";

  /** Replication of sink timestamps of last applied op */
  public static final String SINK_TIMESTAMPS_OF_LAST_APPLIED_OP = "TimeStampsOfLastAppliedOp";
}
