package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.client.DoNotRetryRegionException;
import org.apache.hadoop.hbase.master.AssignmentManager;
import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Observe is used from HMaster during Rolling upgrades and will be
 * triggered after we complete region moves during rolling upgrade.
 * In this observer we ensure that region is in successfuly assigned state
 * and no region in transition state anymore.  
 */
@InterfaceAudience.LimitedPrivate({"Coprocesssor", "Configuration"})
@InterfaceStability.Evolving
public class RollingUpgradeMasterObserver extends BaseMasterObserver {

  // Logger for this observer; a failed move is logged at warn level before the exception is
  // thrown.
  private static final Log LOG = LogFactory.getLog(RollingUpgradeMasterObserver.class);

  @Override
  public void postMove(ObserverContext<MasterCoprocessorEnvironment> ctx,
      final HRegionInfo region, final ServerName srcServer, final ServerName destServer)
  throws IOException {

    MasterServices master = ctx.getEnvironment().getMasterServices();
    AssignmentManager am = master.getAssignmentManager();
    // Wait limit in milliseconds, read from "hbase.bulk.assignment.waiton.empty.rit". The default
    // of 300000 ms is five minutes.
    long timeout = master.getConfiguration().getLong("hbase.bulk.assignment.waiton.empty.rit", 300000);
    try {
      if (!am.waitOnRegionToClearRegionsInTransition(region, timeout)) {
        // positive test means no RIT
        String msg = "Failed to move region " + region.getRegionNameAsString() + " belonging to table "
            + region.getTable().getNameWithNamespaceInclAsString() + " to " + destServer
            + " in time " + timeout + "ms.";
        LOG.warn(msg);
        // The exception type marks the failure as not to be retried, so the region is reported as
        // failed rather than moved again.
        throw new DoNotRetryRegionException(msg);
      }
      LOG.debug("Successfuly moved region " + region.getRegionNameAsString() + " to " + destServer);
    } catch (InterruptedException e) {
      String msg = "Failed to move region " + region.getRegionNameAsString() + " belonging to table "
          + region.getTable().getNameWithNamespaceInclAsString() + " to " + destServer
          + " in time " + timeout + "ms.";
      LOG.warn(msg);
      // An interrupted wait is reported the same way as a timeout, with the same message and
      // exception.
      throw new DoNotRetryRegionException(msg);
    }
  }

}
