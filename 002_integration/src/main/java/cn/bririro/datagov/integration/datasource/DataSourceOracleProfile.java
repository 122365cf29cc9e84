/*
 * Oracle connection helpers. validate checks the host, port, service name, user and extra
 * parameters. url builds a thin-driver URL only after validate accepts them. readOnly puts an open
 * connection into a read-only transaction.
 */
package cn.bririro.datagov.integration.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DataSourceOracleProfile {
  public static final boolean ACTIVATED = true;

  private DataSourceOracleProfile() {}

  public static void validate(
      String host, int port, String service, String user, Map<String, String> parameters) {
    // User names must start with a letter. Administrative names are rejected after upper-casing,
    // so "system" is refused as SYSTEM.
    if (host == null
        || !host.matches("[A-Za-z0-9][A-Za-z0-9.-]{0,252}")
        || host.contains("..")
        || port < 1
        || port > 65535
        || service == null
        || !service.matches("[A-Za-z][A-Za-z0-9_.-]{0,127}")
        || user == null
        || !user.matches("[\\p{L}][\\p{L}\\p{N}_$#]{0,127}")
        || Set.of("SYS", "SYSTEM", "PDBADMIN", "SYSDBA", "SYSOPER")
            .contains(user.toUpperCase(Locale.ROOT))) {
      throw DataSourceOperationException.validation("Oracle连接参数无效，请使用普通账号和服务名");
    }
    // Only an in-range connectTimeoutMs and useSsl=false are accepted; any other entry is rejected.
    if (parameters == null
        || parameters.entrySet().stream()
            .anyMatch(
                e ->
                    (!"connectTimeoutMs".equals(e.getKey()) || !validTimeout(e.getValue()))
                        && (!"useSsl".equals(e.getKey()) || !"false".equals(e.getValue())))) {
      throw DataSourceOperationException.validation("Oracle连接参数无效，请使用普通账号和服务名");
    }
  }

  public static String url(
      String host, int port, String service, String user, Map<String, String> parameters) {
    validate(host, port, service, user, parameters);
    return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + service;
  }

  public static void readOnly(Connection connection) throws SQLException {
    // With autocommit on, the transaction would end after this statement, so the later reads would
    // not run inside the read-only transaction.
    connection.setAutoCommit(false);
    try (Statement statement = connection.createStatement()) {
      statement.setQueryTimeout(5);
      statement.execute("SET TRANSACTION READ ONLY");
    }
  }

  /**
   * For example, "5000" gives true, "500" gives false, and "abc" throws NumberFormatException,
   * which is caught and gives false.
   */
  private static boolean validTimeout(String value) {
    try {
      int ms = Integer.parseInt(value);
      return ms >= 1000 && ms <= 30_000;
    } catch (RuntimeException exception) {
      return false;
    }
  }
}
