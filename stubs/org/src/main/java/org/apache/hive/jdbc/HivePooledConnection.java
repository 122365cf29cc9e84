// Stand-in for the Hive fork's HivePooledConnection (PooledConnection over one Hive connection), not in public Hive.
package org.apache.hive.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Hands out handles on one physical connection. Closing a handle tells the listeners (the pool)
 * that the connection is free again; closing this object closes the physical connection.
 */
public class HivePooledConnection implements PooledConnection {

  private final Connection physical;
  private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

  private HivePooledConnection(Connection physical) {
    this.physical = physical;
  }

  public static HivePooledConnection getInstance(Connection conn) {
    return new HivePooledConnection(conn);
  }

  @Override
  public Connection getConnection() throws SQLException {
    if (physical.isClosed()) {
      throw new SQLException("The pooled connection is closed");
    }
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
        new Class<?>[] {Connection.class}, new Handle());
  }

  @Override
  public void close() throws SQLException {
    physical.close();
  }

  @Override
  public void addConnectionEventListener(ConnectionEventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    listeners.remove(listener);
  }

  /** No statement pooling: there are no statement events to send. */
  @Override
  public void addStatementEventListener(StatementEventListener listener) {
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener) {
  }

  /** A logical connection: close() returns it to the pool, every other call goes through. */
  private class Handle implements InvocationHandler {
    private boolean closed;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      if ("close".equals(name)) {
        if (!closed) {
          closed = true;
          for (ConnectionEventListener l : listeners) {
            l.connectionClosed(new ConnectionEvent(HivePooledConnection.this));
          }
        }
        return null;
      }
      if ("isClosed".equals(name)) {
        return closed || physical.isClosed();
      }
      if (closed) {
        throw new SQLException("Connection handle is closed");
      }
      try {
        return method.invoke(physical, args);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof SQLException) {
          for (ConnectionEventListener l : listeners) {
            l.connectionErrorOccurred(
                new ConnectionEvent(HivePooledConnection.this, (SQLException) cause));
          }
        }
        throw cause;
      }
    }
  }
}
