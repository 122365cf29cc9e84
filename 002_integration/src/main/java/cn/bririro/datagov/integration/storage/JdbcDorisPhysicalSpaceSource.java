/*
 * Checks, lists and creates databases on a Doris server over the MySQL JDBC protocol for a
 * physical-space command. Each public method opens its own connection through connect, then runs
 * one statement under a query timeout computed by seconds. connect resolves the secret, builds the
 * driver properties and clears the copied password before it returns. exists and create validate
 * the database name before connecting; databases takes no name. sqlFailure turns every
 * SQLException into a PhysicalSpaceSourceException: failed for definite rejections, unknown where
 * the messages say the outcome cannot be confirmed.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StoragePhysicalSpaceCommand;
import cn.bririro.datagov.integration.secret.SecretMaterial;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
final class JdbcDorisPhysicalSpaceSource implements DorisPhysicalSpaceSource {
    /**
     * A letter first, then up to 63 letters, digits or underscores, so 1 to 64 characters in all.
     * Backticks, quotes and spaces can never pass, which create depends on when it splices the
     * name into SQL.
     */
    private static final Pattern DATABASE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,63}");
    /**
     * The name is bound as a parameter here rather than spliced in, and any returned row counts as
     * the schema existing.
     */
    private static final String EXISTS_SQL = "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA "
            + "WHERE SCHEMA_NAME = ?";

    private final StorageTelemetrySecretResolver secrets;

    JdbcDorisPhysicalSpaceSource(StorageTelemetrySecretResolver secrets) {
        this.secrets = secrets;
    }

    @Override
    public boolean exists(StoragePhysicalSpaceCommand command) {
        validateDatabaseName(command.databaseName());
        try (Connection connection = connect(command);
             PreparedStatement statement = connection.prepareStatement(EXISTS_SQL)) {
            statement.setQueryTimeout(seconds(command.timeoutMillis()));
            statement.setString(1, command.databaseName());
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        } catch (SQLException exception) {
            throw sqlFailure(exception);
        }
    }

    @Override
    public List<String> databases(StoragePhysicalSpaceCommand command) {
        try (Connection connection = connect(command);
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(seconds(command.timeoutMillis()));
            // One row beyond the 2000 cap, plus room for the three skipped system schemas, is
            // fetched so the loop can see the overflow and fail, instead of returning a silently
            // truncated list.
            statement.setMaxRows(2004);
            try (ResultSet rows = statement.executeQuery("SHOW DATABASES")) {
                List<String> names = new ArrayList<>();
                while (rows.next()) {
                    // The cap counts only names that were kept. Duplicates still count toward it,
                    // because distinct runs only after the loop.
                    if (names.size() >= 2000) {
                        throw PhysicalSpaceSourceException.unknown(
                                "DATABASE_LIMIT", "数据库数量超过读取上限");
                    }
                    String name = rows.getString(1);
                    // System schemas are matched after lowercasing, so INFORMATION_SCHEMA is
                    // skipped too. Null names are dropped without counting toward the cap.
                    if (name != null && !Set.of("information_schema", "mysql", "__internal_schema")
                            .contains(name.toLowerCase(Locale.ROOT))) {
                        names.add(name);
                    }
                }
                // Duplicates are removed and the rest sorted in natural String order, so names
                // starting with an uppercase letter come before lowercase ones.
                return names.stream().distinct().sorted().toList();
            }
        } catch (SQLException exception) {
            throw sqlFailure(exception);
        }
    }

    @Override
    public void create(StoragePhysicalSpaceCommand command) {
        validateDatabaseName(command.databaseName());
        try (Connection connection = connect(command);
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(seconds(command.timeoutMillis()));
            // Identifiers cannot be bound as parameters, so the name is concatenated. The earlier
            // validateDatabaseName call is what keeps the backtick quoting intact.
            statement.executeUpdate("CREATE DATABASE `" + command.databaseName() + "`");
        } catch (SQLException exception) {
            throw sqlFailure(exception);
        }
    }

    /**
     * Runtime failures inside the try, such as secret resolution, map to
     * PHYSICAL_CREDENTIAL_UNAVAILABLE. A SQLException from getConnection, such as a rejected
     * login, escapes to the caller's catch and goes through sqlFailure. The password copy is
     * zeroed in finally whether or not a connection was made.
     */
    private Connection connect(StoragePhysicalSpaceCommand command) throws SQLException {
        char[] password = null;
        try (SecretMaterial material = secrets.resolve(command.secretRef())) {
            password = material.copy();
            Properties properties = new Properties();
            properties.setProperty("user", command.serviceAccount());
            properties.setProperty("password", new String(password));
            properties.setProperty("connectTimeout", Integer.toString(command.timeoutMillis()));
            properties.setProperty("socketTimeout", Integer.toString(command.timeoutMillis()));
            // With TLS the server's chain (JVM trust store) and host name are verified, as for
            // the MySQL-family sources in DataSourceObjectConnection; without it no TLS is used.
            properties.setProperty("sslMode", command.tlsEnabled() ? "VERIFY_IDENTITY" : "DISABLED");
            properties.setProperty("allowPublicKeyRetrieval", "false");
            properties.setProperty("useInformationSchema", "true");
            return DriverManager.getConnection(
                    "jdbc:mysql://" + command.endpointHost() + ":" + command.endpointPort() + "/",
                    properties);
        } catch (RuntimeException exception) {
            throw PhysicalSpaceSourceException.unknown(
                    "PHYSICAL_CREDENTIAL_UNAVAILABLE", "Doris物理创建凭据不可用");
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
    }

    static void validateDatabaseName(String value) {
        if (value == null || !DATABASE_NAME.matcher(value).matches()) {
            throw PhysicalSpaceSourceException.failed(
                    "PHYSICAL_IDENTIFIER_INVALID",
                    "Doris数据库名称必须以字母开头且只包含字母、数字和下划线");
        }
    }

    /**
     * Rounds milliseconds up to whole seconds with a floor of 1. Null uses 8000 and gives 8, 1500
     * gives 2, and 0 gives 1.
     */
    private static int seconds(Integer timeoutMillis) {
        int timeout = timeoutMillis == null ? 8000 : timeoutMillis;
        return Math.max(1, (timeout + 999) / 1000);
    }

    /**
     * SQL state 28000 and 42501/42000 are definite rejections and return failed. Timeouts and
     * every other state return unknown, matching the messages that the creation state cannot be
     * confirmed.
     */
    private static PhysicalSpaceSourceException sqlFailure(SQLException exception) {
        String state = exception.getSQLState();
        if ("28000".equals(state)) {
            return PhysicalSpaceSourceException.failed("PHYSICAL_AUTH_REJECTED", "Doris物理创建认证被拒绝");
        }
        if ("42501".equals(state) || "42000".equals(state)) {
            return PhysicalSpaceSourceException.failed("PHYSICAL_FORBIDDEN", "当前Doris账号没有创建数据库权限");
        }
        if (exception instanceof SQLTimeoutException || "HYT00".equals(state) || "HYT01".equals(state)) {
            return PhysicalSpaceSourceException.unknown("PHYSICAL_TIMEOUT", "Doris物理创建或回读超时，状态无法确认");
        }
        return PhysicalSpaceSourceException.unknown("PHYSICAL_UNREACHABLE", "Doris物理创建接口不可达，状态无法确认");
    }
}
