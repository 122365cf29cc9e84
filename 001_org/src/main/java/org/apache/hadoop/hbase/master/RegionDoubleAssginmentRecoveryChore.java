/*
 * Asks the master to find and recover regions assigned to more than one server, through
 * recoverMultiplyAssignedRegion, each time the chore fires. Runs are skipped unless the master is
 * both initialized and active, and the period comes from configuration.
 */
package org.apache.hadoop.hbase.master;

import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegionDoubleAssginmentRecoveryChore extends ScheduledChore {
  private static final Log LOG = LogFactory.getLog(RegionDoubleAssginmentRecoveryChore.class);

  public static final String REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_ENABLED = "hbase.region.double.assignment.auto.recovery.enabled";

  public static final String REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD = "hbase.region.double.assignment.auto.recovery.period";

  /**
   * Used as the chore period in milliseconds when the key is unset: 1000 * 60 * 5 = 300,000 ms, or
   * five minutes.
   */
  public static final int DEFAULT_REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD = 1000 * 60 * 5;

  private final HMaster master;


  public RegionDoubleAssginmentRecoveryChore(HMaster master) {
    // Ties the chore's stopping to the master and names it after the master's server name.
    super(master.getServerName() + "-RegionDoubleAssginmentRecoveryChore", master,
      master.getConfiguration().getInt(REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD,
        DEFAULT_REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD));
    this.master = master;
  }

  @Override
  protected void chore() {
    // A run on a master that is still starting or not active is skipped and logged at debug; later
    // runs check again.
    if (!(this.master.isInitialized() && this.master.isActiveMaster())) {
      LOG.debug("Master has not been initialized/active, don't run region assignment recovery.");
      return;
    }

    // Check and recover multiply assigned regions.
    this.master.recoverMultiplyAssignedRegion();
  }
}
