/*
 * Asks the master to check region assignments and assign regions through validateAndAssignRegion
 * each time the chore fires, but only when the master is both initialized and active. The firing
 * period is read from configuration when the chore is built.
 */
package org.apache.hadoop.hbase.master;

import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Chore to check region assignment info periodically and fix any region
 * assignment issues if any.
 */
@InterfaceAudience.Private
public class RegionAssignmentChore extends ScheduledChore {
  private static final Log LOG = LogFactory.getLog(RegionAssignmentChore.class);

  public static final String REGION_ASSIGNMENT_AUTO_RECOVERY_ENABLED = "hbase.region.assignment.auto.recovery.enabled";

  public static final String REGION_ASSIGNMENT_AUTO_RECOVERY_PERIOD = "hbase.region.assignment.auto.recovery.period";

  public static final String REGION_TRANSITION_THRESHOLD = "hbase.region.transition.threshold";

  public static final int DEFAULT_REGION_TRANSITION_THRESHOLD = 1000 * 60 * 5;

  private final HMaster master;

  public RegionAssignmentChore(HMaster master) {
    // Names the chore after the master's server name and ties its stopping to the master. It runs
    // every REGION_ASSIGNMENT_AUTO_RECOVERY_PERIOD milliseconds, defaulting to 30 * 60 * 1000 =
    // 1,800,000 ms, or 30 minutes.
    super(master.getServerName() + "-RegionAssignmentChore", master,
      master.getConfiguration().getInt(REGION_ASSIGNMENT_AUTO_RECOVERY_PERIOD, 30 * 60 * 1000));
    this.master = master;
  }

  @Override
  protected void chore() {
    // A master that is still starting or is not the active one skips this run with only a debug
    // log; the next scheduled run checks again.
    if (!(this.master.isInitialized() && this.master.isActiveMaster())) {
      LOG.debug("Master has not been initialized/active, don't run region assignment recovery.");
      return;
    }

    // Check and recover region assignment.
    this.master.validateAndAssignRegion();
  }
}
