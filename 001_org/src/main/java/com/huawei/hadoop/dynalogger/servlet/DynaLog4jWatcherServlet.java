package com.huawei.hadoop.dynalogger.servlet;

import com.huawei.hadoop.dynalogger.DynaLog4jWatcher;

import javax.servlet.http.HttpServlet;

public class DynaLog4jWatcherServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  // Enables log4j configuration watching and starts the watcher when the class is loaded.
  static {
    System.setProperty("log4j.configuration.watch","true");
    DynaLog4jWatcher.watchLog4jConfiguration();
  }
}
