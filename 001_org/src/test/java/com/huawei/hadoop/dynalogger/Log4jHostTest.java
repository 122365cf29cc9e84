/*
 * Tests drive a rolling file appender and a configuration-watching servlet through log4j 1.2
 * itself. The first test configures logger "dyna" with the appender from a Properties object,
 * writes once, deletes the whole log directory and waits for the appender to bring the file back.
 * The second test writes a properties file, points log4j.configuration at it and starts an
 * embedded Jetty that loads the servlet at start-up. It then rewrites the file and waits for the
 * logger's level to follow. Both tests poll through waitUntil and keep their files under
 * build.test.dir, or target when that property is unset.
 */
package com.huawei.hadoop.dynalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

import com.huawei.hadoop.dynalogger.servlet.DynaLog4jWatcherServlet;

/**
 * log4j 1.2 loads the appender from its configuration; the watcher servlet runs in an embedded
 * Jetty.
 */
public class Log4jHostTest {
  private static final File DIR = new File(System.getProperty("build.test.dir", "target"), "log4j");

  /**
   * Calls the condition, sleeping 50 ms between calls, and fails with the message once ten seconds
   * have passed without it returning true; a condition that turns true at 120 ms is called at
   * about 0, 50, 100 and 150 ms.
   */
  private static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done)
      throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!done.call()) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  @Test
  public void appenderRecreatesADeletedLogFile() throws Exception {
    File logDir = new File(DIR, "logs");
    File log = new File(logDir, "app.log");
    Properties p = new Properties();
    p.setProperty("log4j.logger.dyna", "INFO,R");
    // With additivity off, "dyna" events reach only appender R and not the root logger's
    // appenders.
    p.setProperty("log4j.additivity.dyna", "false");
    p.setProperty("log4j.appender.R", DynaRollingFileAppender.class.getName());
    p.setProperty("log4j.appender.R.File", log.getPath());
    p.setProperty("log4j.appender.R.WriterCheckInterval", "100");
    // SimpleLayout writes "LEVEL - message" and a line separator, which is the shape the last
    // assertion expects.
    p.setProperty("log4j.appender.R.layout", "org.apache.log4j.SimpleLayout");
    PropertyConfigurator.configure(p);
    Logger logger = Logger.getLogger("dyna");
    logger.info("first");
    assertTrue(log.exists());

    // Deleting the directory rather than only the file means the appender has to recreate the
    // parent directory as well.
    FileUtils.deleteDirectory(logDir);
    waitUntil("log file recreated", log::exists);
    logger.info("second");
    // Only the second message is expected, because the first went into the file that was deleted.
    assertEquals("INFO - second\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void watcherServletReloadsAChangedConfiguration() throws Exception {
    // Runs log4j's one-time static initialisation now, before log4j.configuration is set below, so
    // the INFO level checked later can only come from the servlet loading the watched file.
    Logger.getRootLogger();
    File config = new File(DIR, "watched.properties");
    config.getParentFile().mkdirs();
    Files.write(config.toPath(), "log4j.logger.watched=INFO\n".getBytes(StandardCharsets.UTF_8));
    System.setProperty("log4j.configuration", config.toURI().toString());
    // Both properties are set before Jetty starts, because the servlet is initialised at start-up
    // and the first assertion already expects the file's INFO level.
    System.setProperty("log4j.configuration.watch.interval", "100");

    // Port 0 lets the operating system pick a free port, which is read back from the first
    // connector to build the URL.
    Server jetty = new Server(0);
    ServletHolder holder = new ServletHolder(DynaLog4jWatcherServlet.class);
    // A positive init order makes the container load the servlet when the context starts rather
    // than on the first request.
    holder.setInitOrder(1);
    new Context(jetty, "/").addServlet(holder, "/log4j");
    jetty.start();
    try {
      assertEquals(Level.INFO, Logger.getLogger("watched").getLevel());
      URL url = new URL("http://127.0.0.1:" + jetty.getConnectors()[0].getLocalPort() + "/log4j");
      // The servlet has no handlers of its own: GET answers 405.
      assertEquals(405, ((HttpURLConnection) url.openConnection()).getResponseCode());

      Files.write(config.toPath(), "log4j.logger.watched=DEBUG\n".getBytes(StandardCharsets.UTF_8));
      // Moving the modification time two seconds ahead makes the rewrite look newer even when it
      // happens within the file system's timestamp granularity of the first write.
      config.setLastModified(System.currentTimeMillis() + 2000);
      waitUntil("configuration reloaded",
          () -> Level.DEBUG.equals(Logger.getLogger("watched").getLevel()));
    } finally {
      // Jetty is stopped in finally so that a failed wait does not leave its port and threads
      // running.
      jetty.stop();
    }
  }
}
