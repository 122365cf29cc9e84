package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.util.HasThread;

/**
 * Utility class used to do the daughter region open operations in parallel.
 */
public class DaughterOpener extends HasThread {
  private SplitTransaction st = null;
  private final Server server;
  private final HRegion r;
  private Throwable t = null;

  DaughterOpener(SplitTransaction st, Server s, HRegion r) {
    // Add a little info to the thread name
    super((s == null? "null-services": s.getServerName()) +
      "-daughterOpener=" + r.getRegionInfo().getEncodedName());
    // Daemon so a hung open cannot keep the JVM from exiting.
    setDaemon(true);
    this.st = st;
    this.server = s;
    this.r = r;
  }

  Throwable getException() {
    return this.t;
  }

  /**
   * Any failure, including errors, is kept rather than thrown so the waiting thread can read it
   * through getException after joining.
   */
  @Override
  public void run() {
    try {
      this.st.openDaughterRegion(this.server, r);
    } catch (Throwable t) {
      this.t = t;
    }
  }
}
