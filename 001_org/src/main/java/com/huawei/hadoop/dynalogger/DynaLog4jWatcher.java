package com.huawei.hadoop.dynalogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This class is used to provide dynamic change in Log4j file for combined and
 * separate log4j appender. 
 *
 */
public class DynaLog4jWatcher {
  
  private static boolean watchStarted = false;

  /**
   * This method is used to provide log4j watcher which will monitor certain
   * set of files to check dynamic change in their contents.
   * 
   * <p>
   * Log4j configuration files can be given using system property
   * <b>log4j.configuration</b>
   * </p>
   * <p>
   * Log4j file will be watched only when system property
   * <b>log4j.configuration.watch</b> is set to <b>true</b>
   * When this property is enabled the default watch interval is taken as
   * 60000ms. User can set custom interval as well by adding property
   * <b>log4j.configuration.watch.interval</b> which is in millisecond
   * </p>
   */
  public static void watchLog4jConfiguration() {
    
    if(watchStarted) {
      return;
    }
    
    watchStarted = true;

    String value = System.getProperty("log4j.configuration.watch");
    if (Boolean.parseBoolean(value)) {
      String log4jConfig = System.getProperty("log4j.configuration");
      URL log4jUrl = getlog4jConfigUrl(log4jConfig);
      if (log4jUrl == null) {
        System.err.println(
            "WARN: log4j configuration file not found to watch");
        return;
      }

      int watchInterval = Integer.parseInt(System.getProperty(
          "log4j.configuration.watch.interval", "60000")); // 60s default
      String log4jConfigPath = log4jUrl.getPath();

      // only files on the file system can be watched, not resources inside jars
      if(!(new File(log4jConfigPath).exists())) {
        System.err.println("WARN: Not watching for log4j config changes as "
            + log4jConfigPath + " does not exist as external file");
        return;
      }

      if (log4jConfigPath.endsWith(".xml")) {
        DOMConfigurator.configureAndWatch(log4jUrl.getPath(), watchInterval);
      } else {
        PropertyConfigurator.configureAndWatch(log4jUrl.getPath(), watchInterval);
      }
      
      System.out.println("INFO: Watching " + log4jUrl + " for changes with interval : " + watchInterval);
    }
  }

  /*
   * Get log4j configuration URL
   */
  private static URL getlog4jConfigUrl(String log4jConfiguration) {
    URL log4jUrl = null;

    if (null != log4jConfiguration && !log4jConfiguration.isEmpty()) {
      try {
        log4jUrl = new URL(log4jConfiguration);
      } catch (MalformedURLException e) {
        log4jUrl = DynaLog4jWatcher.class.getClassLoader()
            .getResource(log4jConfiguration);
      }
    } else {
      String[] configs = {"log4j.xml", "log4j.properties"};
      for (String config : configs) {
        log4jUrl = DynaLog4jWatcher.class.getClassLoader().getResource(config);
        if (null != log4jUrl) {
          break;
        }
      }
    }

    return log4jUrl;
  }

}
