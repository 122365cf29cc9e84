/*
 * Static helpers that normalize MapReduce job IDs to YARN application ID strings, parse those
 * strings into ApplicationId objects, and build started YarnClient instances. Bad input is logged
 * as a warning and yields null rather than an exception.
 */
package org.apache.hive.common.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ApplicationUtils.class);

  public static final String ID_STRING_DELIMITER           = "_";
  public static final String YARN_APP_ID_PREFIX            = "application_";
  public static final String MAPRED_JOB_ID_PREFIX          = "job_";
  public static final int MAPRED_JOB_ID_PREFIX_LEN         = MAPRED_JOB_ID_PREFIX.length();

  /**
   * Create ApplicationId By appID string
   * @param appID format like this: application_1540806110912_0190
   * @return ApplicationId
   */
  public static ApplicationId createApplicationID(String appID) {
    if (null != appID && !appID.trim().isEmpty()) {
      // Example: "application_1540806110912_0190" splits into three parts, giving a cluster
      // timestamp of 1540806110912 and an ID of 190. Only the part count and the two numeric parts
      // are checked; the first part is not.
      String[] idParts = appID.split(ID_STRING_DELIMITER);
      // An extra underscore, or a missing part, gives a count other than three.
      if (3 != idParts.length) {
        LOG.warn("appID '{}' format is incorrect.", appID);
        return null;
      }
      try {
        return ApplicationId.newInstance(Long.parseLong(idParts[1]),
            Integer.parseInt(idParts[2]));
      } catch (NumberFormatException ex) {
        LOG.warn("appID '{}' format is incorrect.", appID);
        return null;
      }
    }

    LOG.warn("appid '{}' is error.", appID);
    return null;
  }

  /*
   * Input: job_1532570889066_1127 or application_1532570889066_1127
   * Return: application_1532570889066_1127 
   */
  public static String normalizedJobID(String jobID) {
    if (null != jobID && !jobID.trim().isEmpty()) {

      // Only the four-character "job_" prefix is replaced, and the rest is kept unchecked:
      // "job_1532570889066_1127" becomes "application_1532570889066_1127".
      if (jobID.startsWith(MAPRED_JOB_ID_PREFIX)) {
        return YARN_APP_ID_PREFIX + jobID.substring(MAPRED_JOB_ID_PREFIX_LEN);
      } else if (jobID.startsWith(YARN_APP_ID_PREFIX)) {
        return jobID;
      } else {
        LOG.warn("jobID '{}' is error.", jobID);
        return null;
      }
    }

    LOG.warn("jobID '{}' is error.", jobID);
    return null;
  }

  public static YarnClient createYarnClient(Configuration conf) {
    // Copying the configuration keeps the added yarn-site.xml resource out of the caller's object.
    Configuration yarnconf = new Configuration(conf);
    yarnconf.addResource("yarn-site.xml");
    YarnClient yarnClient = YarnClient.createYarnClient();
    yarnClient.init(yarnconf);
    yarnClient.start();
    // The client is returned already started, so the caller owns it and has to stop it.
    return yarnClient;
  }

}
