/*
 * Registers a shutdown hook that removes directories unpacked from jars under the Hadoop temporary
 * directory. shutdownClean adds the hook with priority 0. When the hook runs, it lists that
 * directory through UnJarFileFilter, which accepts only directories named with the "hadoop-unjar"
 * prefix whose manifest contains the Hive Service title line. Each accepted directory is then
 * deleted recursively, and the caller's logger is used throughout.
 */
package org.apache.hive.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.commons.logging.Log;

public class PostShutdownHook {
  private static final int SHUTDOWN_HOOK_PRIORITY = 0;

  /**
   * shutdown hook to clean unjar files
   * @param LOG logger used by the hook
   */
  public static void shutdownClean(final Log LOG) {
    ShutdownHookManager.addShutdownHook(new Runnable() {

      @Override
      public void run() {
        //Hadoop tmp directory
        File tmpDir = new File(new Configuration().get("hadoop.tmp.dir"));

        // A missing temporary directory, or a path that is not a directory, ends the hook without
        // deleting anything.
        if (!tmpDir.exists() || !tmpDir.isDirectory()) {
          return;
        }

        // collect the unjar tmp files
        File[] unJarFiles = tmpDir.listFiles(new UnJarFileFilter(LOG));

        // listFiles returns null on an I/O error; an empty array makes the loop run zero times.
        unJarFiles = unJarFiles != null ? unJarFiles : new File[0];

        //delete the unjar tmp directory
        for (File unJarFile : unJarFiles) {
          LOG.info("delete the unjar files " + unJarFile.getName());
          FileUtil.fullyDelete(unJarFile);
        }
      }
    }, SHUTDOWN_HOOK_PRIORITY);
  }

  private static class UnJarFileFilter implements FileFilter {
    private static final String PREFIX = "hadoop-unjar";
    private static final String FILTERSTR = "Specification-Title: Hive Service";

    final Log LOG;

    public UnJarFileFilter(Log LOG) {
      this.LOG = LOG;
    }

    @Override
    public boolean accept(File path) {
      // Plain files, other names, and directories without a manifest are all rejected.
      if (path != null && path.isDirectory() && path.getName().startsWith(PREFIX)) {
        File mfFile = new File(path, "META-INF/MANIFEST.MF");

        if (mfFile.exists()) {
          FileReader fr = null;
          BufferedReader bufferedreader = null;
          String instring = null;
          boolean isHiveService = false;
          try {
            fr = new FileReader(mfFile);
            bufferedreader = new BufferedReader(fr);
            // A substring test, so a longer title that starts with the same text also matches. The
            // loop reads to the end and does not stop at the first match.
            while ((instring = bufferedreader.readLine()) != null) {
              if (instring.contains(FILTERSTR)) {
                isHiveService = true;
              }
            }
          } catch (FileNotFoundException fileNotFoundEx) {
            LOG.info("META-INF/MANIFEST.MF not found");
          } catch (IOException IoEx) {
            LOG.info("read META-INF/MANIFEST.MF fail");
          } finally {
            // Closing the BufferedReader also closes the underlying FileReader; the second close
            // that follows has no further effect.
            if (bufferedreader != null) {
              try {
                bufferedreader.close();
              } catch (Exception closeBrEx) {
                LOG.info("close bufferreader for MANIFEST.MF failed");
              }
            }

            if (fr != null) {
              try {
                fr.close();
              } catch (Exception closeFrEx) {
                LOG.info("close filereader for MANIFEST.MF failed");
              }
            }
          }
          return isHiveService;
        }
      }
      return false;
    }
  }
}
