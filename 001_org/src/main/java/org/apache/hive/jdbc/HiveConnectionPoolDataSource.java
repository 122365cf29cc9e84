/*
 * Supplies pooled connections by opening an ordinary connection through the inherited
 * HiveDataSource getConnection methods and wrapping it with HivePooledConnection.getInstance. Both
 * factory methods hold the data source's lock and log a trace line tagged with its identity.
 */
package org.apache.hive.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hive datasource class for construct connection pool
 */
public class HiveConnectionPoolDataSource extends HiveDataSource implements ConnectionPoolDataSource{
  public static final Logger logger = LoggerFactory.getLogger(HiveConnectionPoolDataSource.class);

  @Override
  public synchronized PooledConnection getPooledConnection() throws SQLException {
    logger.trace("{}", traceInfo());
    Connection conn = getConnection();
    return HivePooledConnection.getInstance(conn);
  }

  @Override
  public synchronized PooledConnection getPooledConnection(String user, String password) throws SQLException {
    // Logs the user name beside the tag; the password is not written.
    logger.trace("{}, {}", traceInfo(), user);
    Connection conn = getConnection(user, password);
    return HivePooledConnection.getInstance(conn);
  }

  private String traceInfo(){
    return "@" + Integer.toHexString(this.hashCode());
  }
}
