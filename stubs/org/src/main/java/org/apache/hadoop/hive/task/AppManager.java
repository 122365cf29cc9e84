// Stand-in for the Hive fork's AppManager interface (tracks the YARN applications a session runs), not in public Hive.
package org.apache.hadoop.hive.task;

import java.util.Set;

/**
 * Keeps track of the applications started for queries.
 */
public interface AppManager {
  void record(String jobID);

  void remove(String jobID);

  void killUnmanagedApps();

  Set<String> getAllRunningAppIDs();
}
