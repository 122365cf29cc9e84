/*
 * Extends log4j's RollingFileAppender so that a log file deleted from disk is recreated.
 * activateOptions starts a daemon timer that calls checkLogFileExist every writerCheckInterval
 * milliseconds, and close cancels that timer. close and the check are both synchronized on the
 * appender, so a check cannot interleave with closing.
 */
package com.huawei.hadoop.dynalogger;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.RollingFileAppender;

public class DynaRollingFileAppender extends RollingFileAppender {

  private Timer timer;
  /**
   * Read only when activateOptions schedules the timer, so a new value must be set before
   * activation. The default is 60000 ms.
   */
  private int writerCheckInterval = 60 * 1000;

  private synchronized void checkLogFileExist() {
    if (super.fileName == null) {
      return;
    }

    File logFile = new File(super.fileName);
    boolean needRecreate = false;
    try {
      // A missing file while qw is set means the file was removed underneath the appender. The
      // parent directories and the file are created, and then the file is reopened.
      if ((qw != null) && (!logFile.exists())) {
        File parentDir = logFile.getParentFile();
        if (parentDir != null) {
          boolean mkdirs = parentDir.mkdirs();
          if(!mkdirs) {
            System.err.println("Error while create the log folder.");
          }
        }
        boolean createNewFile = logFile.createNewFile();
        if(!createNewFile) {
          System.err.println("Error while create new log file.");
        }
        needRecreate = true;
      } else if (qw == null) {
        needRecreate = true;
      }
      if (needRecreate) {
        // Reopens in append mode, so whatever is already in the file is kept.
        setFile(super.fileName, true, super.bufferedIO, super.bufferSize);
      }
    } catch (IOException e) {
      System.err.println("Error while create new log file.");
    }
  }

  @Override
  public synchronized void close() {
    super.close();
    if (timer != null) {
      timer.cancel();
    }
  }

  public int getWriterCheckInterval() {
    return writerCheckInterval;
  }

  public void setWriterCheckInterval(int writerCheckInterval) {
    this.writerCheckInterval = writerCheckInterval;
  }

  @Override
  public void activateOptions() {
    super.activateOptions();
    // Being a daemon, the timer does not keep the JVM alive after other threads end.
    timer = new Timer("PeriodicLogFileChecker", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        checkLogFileExist();
      }
    }, this.writerCheckInterval, this.writerCheckInterval);
  }

}
