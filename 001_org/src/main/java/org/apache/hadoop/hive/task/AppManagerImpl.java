/*
 * Tracks running applications by YARN application ID in a synchronized set. MapReduce job IDs are
 * normalized first, so the job and application forms of an ID name the same entry; an ID that
 * cannot be normalized is ignored.
 */
package org.apache.hadoop.hive.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.common.util.ApplicationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppManagerImpl implements AppManager {

  private static final Logger LOG = LoggerFactory.getLogger(AppManagerImpl.class);

  private HiveConf config = null;
  private Set<String> runningApps = null;

  public AppManagerImpl(HiveConf config) {
    this.config = null == config ? new HiveConf() : config;
    runningApps = Collections.synchronizedSet(new HashSet<>());
  }

  @Override
  public void record(String jobID) {
    // For example, "job_123_0001" is stored as "application_123_0001"; null, blank or unprefixed
    // IDs give null.
    String appID = ApplicationUtils.normalizedJobID(jobID);
    if (null == appID) {
      return;
    }

    runningApps.add(appID);
  }

  @Override
  public void remove(String jobID) {
    String appID = ApplicationUtils.normalizedJobID(jobID);
    if (null == appID) {
      return;
    }

    runningApps.remove(appID);
  }

  @Override
  public void killUnmanagedApps() {
    return;
  }

  @Override
  public Set<String> getAllRunningAppIDs() {
    // Returns a copy, so later changes to the tracked set do not show in the result and the
    // caller's edits do not affect the tracked set.
    return new HashSet<>(runningApps);
  }

}
