/*
 * Mirrors schema changes on a replicated table onto its peer clusters: adding, modifying or
 * deleting a column family, and modifying, truncating or deleting the table. Each public method
 * first calls checkReplicationEnabled and returns with no effect unless the replication flag is
 * on, some family has global scope and at least one peer is listed. It then opens a new Connection
 * and Admin for each peer, acts only if the table exists there, and otherwise logs an error and
 * moves to the next peer. Family and table descriptors sent to peers carry local replication
 * scope.
 */
package org.apache.hadoop.hbase.client.replication;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.replication.ReplicationPeer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility HBase methods for replication.
 */
@InterfaceAudience.Private
public class ReplicationUtil {
  private static final Log LOG = LogFactory.getLog(ReplicationUtil.class);
  /**
   * Read with a default of true. When set to false, the add, modify and delete-column paths and
   * the modify-table path disable the peer table if it is enabled, apply the change, then call
   * enableTable.
   */
  public static final String HBASE_ONLINE_SCHEMA_UPDATE_ENABLE = "hbase.online.schema.update.enable";

  /**
   * Adds the family described by hcd to the same-named table on each peer, using a copy of hcd
   * whose scope is local so the family is not marked for replication on the peer.
   */
  public static void syncPeerOnAddColumn(Configuration conf,
                                         HTableDescriptor htd,
                                         HColumnDescriptor hcd) throws IOException {
    if (!checkReplicationEnabled(conf, htd)) {
      return;
    }

    List<ReplicationPeer> repPeers = listOfPeers(conf);
    TableName tableName = htd.getTableName();
    boolean isOnlineSchemaUpdateEnabled = conf.getBoolean(
      HBASE_ONLINE_SCHEMA_UPDATE_ENABLE, true);
    // The scope is changed on a new descriptor, not on hcd, so the caller's descriptor keeps its
    // global scope.
    HColumnDescriptor newHcd  = new HColumnDescriptor(hcd);
    newHcd.setScope(HConstants.REPLICATION_SCOPE_LOCAL);

    for (ReplicationPeer repPeer : repPeers) {
      Configuration peerConf = repPeer.getConfiguration();

      // Try-with-resources closes the Admin and then the Connection after each peer. An
      // IOException from any peer leaves this method, so peers later in the list are not updated.
      try (Connection conn = ConnectionFactory.createConnection(peerConf);
           Admin repHBaseAdmin = conn.getAdmin()) {

        if (repHBaseAdmin.tableExists(tableName)) {
          // For example, with the flag false and the peer table enabled, the calls are disable,
          // addColumn, enable. With the flag true, only addColumn runs.
          if (repHBaseAdmin.isTableEnabled(tableName)
                  && !isOnlineSchemaUpdateEnabled) {
            repHBaseAdmin.disableTable(tableName);
          }

          repHBaseAdmin.addColumn(tableName, newHcd);

          if (!isOnlineSchemaUpdateEnabled) {
            repHBaseAdmin.enableTable(tableName);
          }
        } else {
          LOG.error("Table (" + tableName.getNameAsString()
                  + ") doesn't exist in peer cluster " + repPeer.getId());
        }
      }
    }
  }

  /**
   * Replaces an existing family's settings on each peer with a local-scope copy of hcd. A peer
   * that lacks the family gets only a logged error, not an added family.
   */
  public static void syncPeerOnModifyColumn(Configuration conf,
                                            HTableDescriptor htd,
                                            HColumnDescriptor hcd) throws IOException {
    if (!checkReplicationEnabled(conf, htd)) {
      return;
    }

    List<ReplicationPeer> repPeers = listOfPeers(conf);
    TableName tableName = htd.getTableName();
    boolean isOnlineSchemaUpdateEnabled = conf.getBoolean(
      HBASE_ONLINE_SCHEMA_UPDATE_ENABLE, true);
    HColumnDescriptor newHcd  = new HColumnDescriptor(hcd);
    newHcd.setScope(HConstants.REPLICATION_SCOPE_LOCAL);

    for (ReplicationPeer repPeer : repPeers) {
      Configuration peerConf = repPeer.getConfiguration();

      try (Connection conn = ConnectionFactory.createConnection(peerConf);
           Admin repHBaseAdmin = conn.getAdmin()) {

        if (repHBaseAdmin.tableExists(tableName)) {
          HTableDescriptor peerHtd = repHBaseAdmin.getTableDescriptor(tableName);
          boolean isCfExist = false;
          // Families are matched by their names as strings. The loop stops at the first match.
          for (HColumnDescriptor peerHcd : peerHtd.getColumnFamilies()) {
            if (peerHcd.getNameAsString().equals(newHcd.getNameAsString())) {
              isCfExist = true;
              break;
            }
          }

          if (isCfExist) {
            if (repHBaseAdmin.isTableEnabled(tableName)
                    && !isOnlineSchemaUpdateEnabled) {
              repHBaseAdmin.disableTable(tableName);
            }
            repHBaseAdmin.modifyColumn(tableName, newHcd);
            if (!isOnlineSchemaUpdateEnabled) {
              repHBaseAdmin.enableTable(tableName);
            }
          } else {
            LOG.error("Column family (" + newHcd.getNameAsString() +
                    ") doesn't exist in peer " + repPeer.getId());
          }
        } else {
          LOG.error("Table (" + tableName.getNameAsString()
                  + ") doesn't exist in peer cluster " + repPeer.getId());
        }
      }
    }
  }

  /**
   * Sends the whole table descriptor to each peer through modifyTable, after setting every family
   * in the copy to local scope.
   */
  public static void syncPeerOnModifyTable(Configuration conf,
                                           HTableDescriptor htd) throws IOException {
    if (!checkReplicationEnabled(conf, htd)) {
      return;
    }

    List<ReplicationPeer> repPeers = listOfPeers(conf);
    TableName tableName = htd.getTableName();
    boolean isOnlineSchemaUpdateEnabled = conf.getBoolean(
      HBASE_ONLINE_SCHEMA_UPDATE_ENABLE, true);
    HTableDescriptor newHtd = new HTableDescriptor(htd);
    // Scope is set on each family of newHtd. A family left at global scope would be marked for
    // replication on the peer.
    for (HColumnDescriptor hcd : newHtd.getColumnFamilies()) {
      hcd.setScope(HConstants.REPLICATION_SCOPE_LOCAL);
    }

    for (ReplicationPeer repPeer : repPeers) {
      Configuration peerConf = repPeer.getConfiguration();
      try (Connection conn = ConnectionFactory.createConnection(peerConf);
           Admin repHBaseAdmin = conn.getAdmin()) {

        if (repHBaseAdmin.tableExists(tableName)) {
          // Like the column paths, disable only when online schema update is off and the table is
          // currently enabled.
          if (repHBaseAdmin.isTableEnabled(tableName)
                  && !isOnlineSchemaUpdateEnabled) {
            repHBaseAdmin.disableTable(tableName);
          }

          repHBaseAdmin.modifyTable(tableName, newHtd);

          if (!isOnlineSchemaUpdateEnabled) {
            repHBaseAdmin.enableTable(tableName);
          }
        } else {
          LOG.error("Table (" + tableName.getNameAsString()
                  + ") doesn't exist in peer cluster " + repPeer.getId());
        }
      }
    }
  }

  /**
   * Deletes the table on each peer. It does not read the online schema update flag, because
   * deleteTable needs a disabled table and so an enabled peer table is always disabled first.
   */
  public static void syncPeerOnDeleteTable(Configuration conf,
                                           HTableDescriptor htd) throws IOException {
    if (!checkReplicationEnabled(conf, htd)) {
      return;
    }

    TableName tableName = htd.getTableName();
    // This method lists peers itself rather than through listOfPeers and checks again for an empty
    // or null list, so it returns with a warning in that case.
    try (ReplicationAdmin repAdmin = new ReplicationAdmin(conf)) {
      List<ReplicationPeer> repPeers = repAdmin.listReplicationPeers();
      if (repPeers == null || repPeers.isEmpty()) {
        LOG.warn("Found no peer cluster for table modification synchronization.");
        return;
      }

      for (ReplicationPeer repPeer : repPeers) {
        Configuration peerConf = repPeer.getConfiguration();
        try (Connection conn = ConnectionFactory.createConnection(peerConf);
             Admin repHBaseAdmin = conn.getAdmin()) {
          if (repHBaseAdmin.tableExists(tableName)) {
            if (repHBaseAdmin.isTableEnabled(tableName)) {
              repHBaseAdmin.disableTable(tableName);
            }

            repHBaseAdmin.deleteTable(tableName);
          } else {
            LOG.error("Table (" + tableName.getNameAsString()
                    + ") doesn't exist in peer cluster " + repPeer.getId());
          }
        }
      }
    }
  }

  /**
   * Drops the named family on each peer where the table and the family both exist.
   */
  public static void syncPeerOnDeleteColumn(Configuration conf,
                                            HTableDescriptor htd,
                                            byte[] familyName) throws IOException {
    if (!checkReplicationEnabled(conf, htd)) {
      return;
    }

    List<ReplicationPeer> repPeers = listOfPeers(conf);
    TableName tableName = htd.getTableName();
    boolean isOnlineSchemaUpdateEnabled = conf.getBoolean(
      HBASE_ONLINE_SCHEMA_UPDATE_ENABLE, true);

    for (ReplicationPeer repPeer : repPeers) {
      Configuration peerConf = repPeer.getConfiguration();

      try (Connection conn = ConnectionFactory.createConnection(peerConf);
           Admin repHBaseAdmin = conn.getAdmin()) {

        if (repHBaseAdmin.tableExists(tableName)) {
          HTableDescriptor peerHtd = repHBaseAdmin.getTableDescriptor(tableName);
          boolean isCfExist = false;
          for (HColumnDescriptor peerHcd : peerHtd.getColumnFamilies()) {
            // Compared as raw bytes, so the match does not depend on any character encoding.
            if (Bytes.equals(familyName, peerHcd.getName())) {
              isCfExist = true;
              break;
            }
          }

          if (isCfExist) {
            if (repHBaseAdmin.isTableEnabled(tableName)
                    && !isOnlineSchemaUpdateEnabled) {
              repHBaseAdmin.disableTable(tableName);
            }
            repHBaseAdmin.deleteColumn(tableName, familyName);
            if (!isOnlineSchemaUpdateEnabled) {
              repHBaseAdmin.enableTable(tableName);
            }
          } else {
            // The family bytes are decoded with the platform default charset, only for the log
            // message.
            LOG.error("Column family (" + new String(familyName) +
                    ") doesn't exist in peer " + repPeer.getId());
          }
        } else {
          LOG.error("Table (" + tableName.getNameAsString()
                  + ") doesn't exist in peer cluster " + repPeer.getId());
        }
      }
    }
  }

  /**
   * Truncates the table on each peer and passes preserveSplits through unchanged. The online
   * schema update flag is not consulted.
   */
  public static void syncPeerOnTruncateTable(Configuration conf,
                                             HTableDescriptor htd,
                                             boolean preserveSplits) throws IOException {
    if (!checkReplicationEnabled(conf, htd)) {
      return;
    }

    List<ReplicationPeer> repPeers = listOfPeers(conf);
    TableName tableName = htd.getTableName();
    for (ReplicationPeer repPeer : repPeers) {
      Configuration peerConf = repPeer.getConfiguration();
      try (Connection conn = ConnectionFactory.createConnection(peerConf);
           Admin repHBaseAdmin = conn.getAdmin()) {
        if (repHBaseAdmin.tableExists(tableName)) {
          if (repHBaseAdmin.isTableEnabled(tableName)) {
            // Only a disabled table can be truncated.
            repHBaseAdmin.disableTable(tableName);
          }
          repHBaseAdmin.truncateTable(tableName, preserveSplits);
        } else {
          LOG.error("Table (" + tableName.getNameAsString()
                  + ") doesn't exist in peer cluster " + repPeer.getId());
        }
      }
    }
  }

  /**
   * Returns true when the "hbase.replication" key is absent.
   */
  private static boolean isReplicationEnabled(final Configuration conf) {
    return conf.getBoolean("hbase.replication", true);
  }

  /**
   * Returns true as soon as one family has global scope. A table with no families, or with only
   * local-scope families, gives false.
   */
  private static boolean isTableReplicationEnabled(HTableDescriptor htd) {
    for(HColumnDescriptor hcd : htd.getFamilies()) {
      if ((hcd.getScope() == HConstants.REPLICATION_SCOPE_GLOBAL)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The ReplicationAdmin is closed before the caller iterates the returned list, so only the list
   * itself is used afterwards.
   */
  private static List<ReplicationPeer> listOfPeers(Configuration conf) throws IOException {
    try (ReplicationAdmin repAdmin = new ReplicationAdmin(conf)) {
      return repAdmin.listReplicationPeers();
    }
  }

  /**
   * Returns false, after logging a warning, when replication is off, no family has global scope,
   * or no peer is found. The public methods rely on this check to return early rather than touch
   * any peer.
   */
  private static boolean checkReplicationEnabled(Configuration conf, HTableDescriptor htd)
          throws IOException {
    if (!isReplicationEnabled(conf) || !isTableReplicationEnabled(htd)) {
      LOG.warn("Replication feature or table replication not enabled. Enable it and try again.");
      return false;
    }

    // The peer list is fetched here only to test that it is not empty. Each caller fetches it
    // again afterwards.
    try (ReplicationAdmin repAdmin = new ReplicationAdmin(conf)) {
      List<ReplicationPeer> repPeers = repAdmin.listReplicationPeers();
      if (repPeers == null || repPeers.isEmpty()) {
        LOG.warn("Found no peer cluster for table modification synchronization.");
        return false;
      }
      return true;
    }
  }
}
