package org.apache.hadoop.hbase.regionserver.compactions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.regionserver.StoreConfigInformation;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.ReflectionUtils;
import org.apache.hadoop.util.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * It uses the StoreFile timestamp range to find files which fall in a window and
 * {@link #compactionPolicyPerWindow} to decide which files are to be selected eligible for
 * comapction from that specific window, based on the configured minimum number of files to compact.
 */
@InterfaceAudience.Private
public class TimeTieredCompactionPolicy extends RatioBasedCompactionPolicy{
  private static final Log LOG = LogFactory.getLog(TimeTieredCompactionPolicy.class);
  /**
   * Milliseconds in one hour; window length is hoursPerWindow times this, so 6 hours per window
   * gives 21,600,000 ms.
   */
  private static final long ONE_HOUR = 60*60*1000L;
  
  private RatioBasedCompactionPolicy compactionPolicyPerWindow;

  public static final String WINDOW_POLICY_CLASS_KEY =
      "hbase.hstore.compaction.time.tiered.window.policy.class";
  public static final String MAX_WINDOWS_KEY = "hbase.hstore.compaction.time.tiered.max.windows";
  public static final String WINDOWS_START_HOUR_KEY =
      "hbase.hstore.compaction.time.tiered.windows.start.hour";
  public static final String HOURS_PER_WINDOW_KEY =
      "hbase.hstore.compaction.time.tiered.hours.per.window";

  private final String compactionPolicyForTieredWindow;
  private final int maxWindows;
  private final int windowsStartHourTime;
  private final int hoursPerWindow;

  public TimeTieredCompactionPolicy(Configuration conf,
    StoreConfigInformation storeConfigInfo) throws IOException {
    super(conf, storeConfigInfo);
    compactionPolicyForTieredWindow =
        conf.get(WINDOW_POLICY_CLASS_KEY, ExploringCompactionPolicy.class.getName());
    maxWindows = conf.getInt(MAX_WINDOWS_KEY, 4);
    windowsStartHourTime = conf.getInt(WINDOWS_START_HOUR_KEY, 0);
    hoursPerWindow = conf.getInt(HOURS_PER_WINDOW_KEY, 6);
    // The per-window policy is created by reflection and must have a (Configuration,
    // StoreConfigInformation) constructor; any failure is rethrown as IOException.
    try {
      compactionPolicyPerWindow = ReflectionUtils.instantiateWithCustomCtor(
        compactionPolicyForTieredWindow, new Class[] { Configuration.class,
            StoreConfigInformation.class }, new Object[] { conf, storeConfigInfo });
    } catch (Exception e) {
      throw new IOException("Unable to load configured compaction policy '"
          + compactionPolicyForTieredWindow + "'", e);
    }
    LOG.info(this);
  }

  @Override
  public String toString() {
    return "User has configured, maximum number of windows as " + maxWindows
        + ", windows boundary start time as " + windowsStartHourTime
        + ", hours per window as " + hoursPerWindow
        + " and compaction policy class per window as "
        + compactionPolicyForTieredWindow;
  }

  @Override
  final protected ArrayList<StoreFile> applyCompactionPolicy(ArrayList<StoreFile> candidates,
    boolean mayUseOffPeak, boolean mightBeStuck) throws IOException {
    // The order of the mightBeStuck and mayUseOffPeak arguments is swapped to match the overload's
    // parameter order.
    return new ArrayList<StoreFile>(applyCompactionPolicy(candidates, mightBeStuck,
        mayUseOffPeak, comConf.getMinFilesToCompact()));
  }

  /**
   * @return This returns only the store files related to a time window to be compacted.
   */
  public List<StoreFile> applyCompactionPolicy(List<StoreFile> candidates, boolean mightBeStuck,
      boolean mayUseOffPeak, int minFiles) throws IOException {
    
    //This variable must represent the working set of files that are to be compacted in order.
    List<StoreFile> actualStoreFileList = new ArrayList<StoreFile>(candidates);
    // Computed as long because ONE_HOUR is long, so a large hour count cannot overflow int.
    long oneWindowTime = hoursPerWindow * ONE_HOUR;
    
    //floor the current time based on startTimeHrs of day and window size.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, windowsStartHourTime);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    
    List<StoreFile> fileList = new ArrayList<StoreFile>(actualStoreFileList.size());
    // We are not actually reversing only we are just going from older files to recent ones.
    Collections.reverse(actualStoreFileList);

    long windowStartTime;
    long windowEndTime = Long.MAX_VALUE;
    windowStartTime = cal.getTimeInMillis();
    //Step back whole windows until the window start is no longer in the future
    long now = EnvironmentEdgeManager.currentTime();
    while (windowStartTime > now) {
      windowStartTime -= oneWindowTime;
    }
    //Step forward whole windows until the window start is the latest boundary not after now
    while (windowStartTime + oneWindowTime <= now) {
      windowStartTime += oneWindowTime;
    }
    
    // Runs maxWindows + 1 times; the extra pass is the catch-all window below the oldest boundary.
    for (int window = 0 ; window <= maxWindows; ++window) {
      // Window 0 keeps windowEndTime at Long.MAX_VALUE, so files stamped after now also fall into
      // the newest window.
      if (window != 0) {
        windowEndTime = windowStartTime;
        windowStartTime = windowStartTime - oneWindowTime;
      }
      // Special handling for last window and it conforms to compaction file selection criteria.
      if (window < maxWindows) {
        LOG.debug("Time taken into consideration for compacting files is: "
            + new Date(windowStartTime));
      } else {
        // The last pass has no lower bound, so every file older than the oldest boundary is
        // considered together.
        windowStartTime = Long.MIN_VALUE;
        LOG.debug("Considering files lower than last window boundary. i.e. time lower than "
            + new Date(windowEndTime));
      }
      // Files are passed oldest first, so a returned run is contiguous in that order.
      fileList = getFilesToCompactForTheGivenTimeRange(minFiles, actualStoreFileList,
        windowStartTime, windowEndTime);
      // The size is checked again after the per-window policy, because that policy may drop files
      // below minFiles.
      if (fileList.size() >= minFiles) {
        // Start compaction file selection.
        // Revert it so that younger files will be compacted before older ones.
        Collections.reverse(fileList);
        // Pass the file list collected to the per window compaction policy
        fileList = compactionPolicyPerWindow.applyCompactionPolicy(new ArrayList<StoreFile>(
            fileList), mayUseOffPeak, mightBeStuck);
        if (fileList.size() >= minFiles) {
          LOG.debug("TimeTiered compaction algorithm has selected "
              + fileList.size() + " files of total size "
              + StringUtils.TraditionalBinaryPrefix
              .long2String(getTotalStoreSize(fileList), "", 1)
              + " for the window starting with time " + new Date(windowStartTime));
          // Only the first qualifying window is compacted, scanning newest to oldest.
          return fileList;
        } else if (!fileList.isEmpty()) {
          LOG.debug("Not compacting files available for date "
              + new Date(windowStartTime) + " because we need atleast " + minFiles
              + " files to initiate. We will"
              + " continue to find files if any eligible for compaction.");
        }
      } else {
        LOG.debug("Not compacting files available for date "
            + new Date(windowStartTime) + " because we only have "
            + fileList.size() + " files contiguosly(w.r.t seq id) ready "
            + "for compaction. Need atleast " + minFiles
            + " to initiate. We will" + " continue to find files if any eligible for compaction.");
      }
    }
    LOG.debug("Did not find sufficient files to compact.");
    // keeping meaning of empty collection
    fileList.clear();
    return fileList;
  }
  
  /**
   * Selects the first contiguous run of files whose max timestamp lies in
   * windowStartTime <= timestamp < windowEndTime and which has at least minThreshold files.
   * Shorter runs are skipped.
   *
   * @return the selected files, or a list shorter than minThreshold if no run was big enough.
   */
  private List<StoreFile> getFilesToCompactForTheGivenTimeRange(int minThreshold,
      List<StoreFile> actualStoreFileList, long windowStartTime, long windowEndTime) {
    List<StoreFile> fileList;
    fileList = new ArrayList<StoreFile>(actualStoreFileList.size());
    // Files are assumed to have been sorted earlier.
    for (StoreFile sf : actualStoreFileList) {
      long fileTs = sf.getReader().getMaxTimestamp();
      // The start is inclusive and the end exclusive, so a file exactly on a boundary belongs to
      // the newer-side window only.
      if (fileTs >= windowStartTime && fileTs < windowEndTime) {
        fileList.add(sf);
      } else {
        // This makes sure that files are continuous w.r.t their sequence ids.
        // if file doesn't match the above criteria,
        // and at the same time if collectionSelection is not empty then,
        // we break the loop and move onto the rest of collection to
        // serve the others requests.
        if (fileList.size() >= minThreshold) {
          return new ArrayList<StoreFile>(fileList);
        } else if (!fileList.isEmpty()) {
          LOG.debug("Not compacting files eligible for date "
              + new Date(windowStartTime) + " because we only have "
              + fileList.size() + " files contiguosly(w.r.t seq id) ready "
              + "for compaction. Need atleast " + minThreshold
              + " to initiate. We will" + " continue to find files if any eligible for compaction.");
          // A short run is dropped so that only files adjacent to each other can be combined.
          fileList.clear();
        }
      }
    }
    // This may hold a trailing run shorter than minThreshold; the caller checks the size.
    return fileList;
  }

  private long getTotalStoreSize(List<StoreFile> potentialMatchFiles) {
    long size = 0;
    for (StoreFile s : potentialMatchFiles) {
      // Sums reader lengths and is used only for the log message.
      size += s.getReader().length();
    }
    return size;
  }

}
