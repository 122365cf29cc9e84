/*
 * Mutable record of one server URI's connections, failures, last use and availability.
 */
package org.apache.hive.jdbc;

class JdbcUri {
  String uri;
  int connectionTimes;
  int failedTimes;
  long lastConnectionTime;
  boolean isAvailable;
  Exception ex;

  JdbcUri(String uri){
    this.uri = uri;
    connectionTimes  =0;
    failedTimes = 0;
    isAvailable = true;

  }
}
