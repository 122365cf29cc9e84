/*
 * Checks, lists and creates Hive databases through HiveJdbcRuntime for a physical-space command,
 * under the same DorisPhysicalSpaceSource contract as the Doris JDBC source. Each public method
 * hands a ConnectionWork lambda to the private connection helper. That helper resolves the secret,
 * builds a hive2 URL on the default database, runs the work through withConnection and zeroes the
 * password copy afterwards. exists and create validate the name first. SQLException is mapped by
 * sqlFailure, and other runtime failures become PHYSICAL_CREDENTIAL_UNAVAILABLE.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StoragePhysicalSpaceCommand;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.secret.SecretMaterial;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
final class JdbcHivePhysicalSpaceSource implements DorisPhysicalSpaceSource {
    private final HiveJdbcRuntime hive;
    private final StorageTelemetrySecretResolver secrets;

    JdbcHivePhysicalSpaceSource(HiveJdbcRuntime hive, StorageTelemetrySecretResolver secrets) {
        this.hive = hive;
        this.secrets = secrets;
    }

    @Override
    public boolean exists(StoragePhysicalSpaceCommand command) {
        validate(command.databaseName());
        return connection(command, connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(seconds(command.timeoutMillis()));
                // The name is spliced into the LIKE literal, so validate has to run first to keep
                // quotes out.
                try (ResultSet result = statement.executeQuery("SHOW DATABASES LIKE '" + command.databaseName() + "'")) {
                    int count = 0;
                    while (result.next()) {
                        // Only rows equal to the name ignoring case are counted, and exists is
                        // true only when exactly one matches. A pattern hit on a different name,
                        // or no row at all, gives false.
                        if (command.databaseName().equalsIgnoreCase(result.getString(1))) {
                            count++;
                        }
                    }
                    return count == 1;
                }
            }
        });
    }

    @Override
    public List<String> databases(StoragePhysicalSpaceCommand command) {
        return connection(command, connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(seconds(command.timeoutMillis()));
                // Allowing 2001 rows lets the loop see one row past the 2000 cap and fail instead
                // of returning a truncated list.
                statement.setMaxRows(2001);
                try (ResultSet rows = statement.executeQuery("SHOW DATABASES")) {
                    List<String> names = new ArrayList<>();
                    while (rows.next()) {
                        if (names.size() >= 2000) {
                            // This SQLException carries no SQL state, so when it reaches
                            // sqlFailure it falls through to PHYSICAL_UNREACHABLE.
                            throw new SQLException("Database discovery limit exceeded");
                        }
                        names.add(rows.getString(1));
                    }
                    // Nulls are filtered only here, so null rows still count toward the cap. No
                    // system databases are skipped, unlike the Doris listing.
                    return names.stream().filter(Objects::nonNull).distinct().sorted().toList();
                }
            }
        });
    }

    @Override
    public void create(StoragePhysicalSpaceCommand command) {
        validate(command.databaseName());
        connection(command, connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(seconds(command.timeoutMillis()));
                statement.executeUpdate("CREATE DATABASE `" + command.databaseName() + "`");
                // ConnectionWork has to return a value; this null result is discarded.
                return null;
            }
        });
    }

    /**
     * The password reaches withConnection as a String, and the char copy is cleared in finally
     * whether the work succeeds or fails.
     */
    private <T> T connection(StoragePhysicalSpaceCommand command, HiveJdbcRuntime.ConnectionWork<T> work) {
        char[] password = null;
        try (SecretMaterial material = secrets.resolve(command.secretRef())) {
            password = material.copy();
            String url = "jdbc:hive2://" + command.endpointHost() + ":" + command.endpointPort() + "/default";
            return hive.withConnection(url, command.serviceAccount(), new String(password), work);
        } catch (SQLException exception) {
            throw sqlFailure(exception);
        } catch (RuntimeException exception) {
            throw PhysicalSpaceSourceException.unknown(
                    "PHYSICAL_CREDENTIAL_UNAVAILABLE", "Hive物理创建凭据或驱动不可用");
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
    }

    private static void validate(String value) {
        // Same rule as the Doris source: a letter, then up to 63 letters, digits or underscores.
        // That is what keeps the LIKE literal and the backtick identifier well formed.
        if (value == null || !value.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
            throw PhysicalSpaceSourceException.failed(
                    "PHYSICAL_IDENTIFIER_INVALID", "Hive数据库名称必须以字母开头且只包含字母、数字和下划线");
        }
    }

    /**
     * Rounds up to whole seconds with a floor of 1. Null uses 8000 and gives 8, and 1 gives 1.
     */
    private static int seconds(Integer timeoutMillis) {
        int timeout = timeoutMillis == null ? 8000 : timeoutMillis;
        return Math.max(1, (timeout + 999) / 1000);
    }

    /**
     * 28000 and 42501/42000 return failed. Timeouts and everything else return unknown, because
     * the messages say the creation state cannot be confirmed.
     */
    private static PhysicalSpaceSourceException sqlFailure(SQLException exception) {
        String state = exception.getSQLState();
        if ("28000".equals(state)) {
            return PhysicalSpaceSourceException.failed("PHYSICAL_AUTH_REJECTED", "Hive物理创建认证被拒绝");
        }
        if ("42501".equals(state) || "42000".equals(state)) {
            return PhysicalSpaceSourceException.failed("PHYSICAL_FORBIDDEN", "当前Hive账号没有创建数据库权限");
        }
        if (exception instanceof SQLTimeoutException || "HYT00".equals(state) || "HYT01".equals(state)) {
            return PhysicalSpaceSourceException.unknown("PHYSICAL_TIMEOUT", "Hive物理创建或回读超时，状态无法确认");
        }
        return PhysicalSpaceSourceException.unknown("PHYSICAL_UNREACHABLE", "Hive物理创建接口不可达，状态无法确认");
    }
}
