/*
 * Collects storage usage for one Hive database. observe resolves the secret, opens a Hive JDBC
 * connection through HiveJdbcRuntime, and walks the database, then its tables, then each table's
 * partitions on one statement, gathering distinct S3A locations under fixed budgets. Each location
 * is then summarised through Hadoop classes loaded by reflection from the JDBC driver's class
 * loader, and the sizes become one HiveSourceObservation. Every failure leaves as a
 * StorageTelemetrySourceException whose code and failed-or-unknown kind depend on the cause;
 * sqlFailure picks them from SQL states.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageTelemetryCommand;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.secret.SecretMaterial;

import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
// 从 Hive JDBC 读取 Database、Table、Partition 的 S3A Location，并通过 Hadoop S3A 读取递归目录用量。
final class JdbcHiveStorageTelemetrySource implements HiveStorageTelemetrySource {
    /**
     * One letter or underscore followed by up to 127 letters, digits or underscores, so 1 to 128
     * characters. Names are checked against it before being placed between backticks in SQL, so no
     * name can carry a backtick.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    /**
     * Budgets fail the whole observation rather than truncating it: a 257th SHOW TABLES row
     * throws, it is not dropped.
     */
    private static final int MAX_TABLES = 256;
    /**
     * Applied separately to each table's SHOW PARTITIONS result.
     */
    private static final int MAX_PARTITIONS = 2048;
    /**
     * Counts every collected root, including the database root.
     */
    private static final int MAX_LOCATIONS = 512;
    private final HiveJdbcRuntime hive;
    private final StorageTelemetrySecretResolver secrets;

    JdbcHiveStorageTelemetrySource(HiveJdbcRuntime hive, StorageTelemetrySecretResolver secrets) {
        this.hive = hive;
        this.secrets = secrets;
    }

    @Override
    public HiveSourceObservation observe(StorageTelemetryCommand command) {
        // The catalog is validated before it reaches the JDBC URL or any backtick-quoted
        // statement.
        String catalog = identifier(command.catalogName());
        char[] password = null;
        try (SecretMaterial material = secrets.resolve(command.secretRef())) {
            password = material.copy();
            String secret = new String(password);
            String jdbcUrl = "jdbc:hive2://" + command.endpointHost()
                    + ":" + command.endpointPort()
                    + "/" + catalog
                    + ";ssl=" + command.tlsEnabled();
            return hive.withConnection(jdbcUrl, command.serviceAccount(), secret, connection ->
                    observe(connection, command, catalog));
        } catch (SQLException exception) {
            // Covers connection and query errors; the SQL state selects the code.
            throw sqlFailure(exception);
        } catch (StorageTelemetrySourceException exception) {
            // Caught ahead of the RuntimeException branch so the specific code chosen deeper down
            // is kept.
            throw exception;
        } catch (RuntimeException exception) {
            // Any other runtime failure, such as a malformed partition escape, becomes a generic
            // unknown result without exposing its cause.
            throw StorageTelemetrySourceException.unknown(
                    "SOURCE_UNREACHABLE",
                    "Hive telemetry source is unavailable");
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
    }

    private HiveSourceObservation observe(Connection connection, StorageTelemetryCommand command, String catalog) throws SQLException {
        // Rounds milliseconds up to whole seconds with a floor of 1: 1500 ms gives (1500 + 999) /
        // 1000 = 2, and 0 ms gives 1.
        int timeoutSeconds = Math.max(1, (command.timeoutMillis() + 999) / 1000);
        Set<String> locations = new LinkedHashSet<>();
        String scopeRoot;
        // One statement serves every query. Each result set is closed before the next query runs
        // on it.
        try (Statement statement = statement(connection, timeoutSeconds)) {
            // The database location becomes scopeRoot and stays first in the set's insertion
            // order.
            scopeRoot = firstS3aCell(statement, "DESCRIBE DATABASE EXTENDED `" + catalog + "`");
            if (scopeRoot == null) {
                throw StorageTelemetrySourceException.unknown(
                        "SOURCE_SCOPE_INCOMPLETE",
                        "Hive database did not expose an approved S3A scope");
            }
            // Added directly; the set is empty here, so the location budget cannot yet apply.
            locations.add(scopeRoot);
            List<String> tables = oneColumn(statement, "SHOW TABLES IN `" + catalog + "`", MAX_TABLES);
            for (String tableValue : tables) {
                // Table names returned by the server are validated too, since they are
                // interpolated into SQL.
                String table = identifier(tableValue);
                String qualified = "`" + catalog + "`.`" + table + "`";
                String tableLocation = firstS3aCell(statement, "DESCRIBE FORMATTED " + qualified);
                if (tableLocation != null) {
                    addLocation(locations, tableLocation);
                }
                List<String> partitions = oneColumn(
                        statement,
                        "SHOW PARTITIONS " + qualified,
                        MAX_PARTITIONS);
                for (String partition : partitions) {
                    String partitionLocation = firstS3aCell(
                            statement,
                            "DESCRIBE FORMATTED " + qualified
                                    + " PARTITION (" + partitionClause(partition) + ")");
                    if (partitionLocation != null) {
                        addLocation(locations, partitionLocation);
                    }
                }
            }
        }
        if (locations.isEmpty()) {
            throw StorageTelemetrySourceException.unknown(
                    "SOURCE_RESPONSE_EMPTY",
                    "Hive telemetry source returned no approved locations");
        }
        // One summary per distinct location, in insertion order. A partition path lying under its
        // table path is summarised again on its own, because the usages are not merged.
        List<HiveRootUsage> usages = new ArrayList<>();
        for (String location : locations) {
            ContentSummaryValue summary = contentSummary(connection, location, command.timeoutMillis());
            usages.add(new HiveRootUsage(location, summary.usedBytes(), summary.fileCount()));
        }
        // The source id joins the instance and catalog, for example "HIVE:i-7:sales". The capture
        // time is UTC, and the usage list is an unmodifiable copy.
        return new HiveSourceObservation(
                "HIVE:" + command.externalInstanceId() + ":" + catalog,
                scopeRoot,
                LocalDateTime.now(ZoneOffset.UTC),
                List.copyOf(usages));
    }

    private static Statement statement(Connection connection, int timeoutSeconds) throws SQLException {
        Statement statement = connection.createStatement();
        // The timeout applies to each query separately, not to the whole walk.
        statement.setQueryTimeout(timeoutSeconds);
        statement.setFetchSize(128);
        return statement;
    }

    /**
     * Reads column 1 of every row. The check runs before each add, so with a maximum of 256
     * exactly 256 rows pass and a 257th throws.
     */
    private static List<String> oneColumn(Statement statement, String sql, int maximum) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                if (values.size() >= maximum) {
                    throw StorageTelemetrySourceException.unknown(
                            "SOURCE_SCOPE_INCOMPLETE",
                            "Hive metadata budget was exceeded");
                }
                values.add(result.getString(1));
            }
        } catch (SQLException exception) {
            String message = exception.getMessage();
            // Hive rejects SHOW PARTITIONS on an unpartitioned table. That error, matched
            // case-insensitively by message text, means no partitions; any other error goes on to
            // sqlFailure.
            if (sql.startsWith("SHOW PARTITIONS")
                    && message != null
                    && message.toLowerCase(Locale.ROOT).contains("not a partitioned table")) {
                return List.of();
            }
            throw exception;
        }
        return values;
    }

    private static String firstS3aCell(Statement statement, String sql) throws SQLException {
        try (ResultSet result = statement.executeQuery(sql)) {
            int columns = result.getMetaData().getColumnCount();
            while (result.next()) {
                for (int index = 1; index <= columns; index++) {
                    String value = result.getString(index);
                    if (value == null) {
                        continue;
                    }
                    int start = value.toLowerCase(Locale.ROOT).indexOf("s3a://");
                    if (start >= 0) {
                        String location = value.substring(start).trim();
                        int delimiter = location.indexOf('\t');
                        return delimiter < 0 ? location : location.substring(0, delimiter).trim();
                    }
                }
            }
            return null;
        }
    }

    private static void addLocation(Set<String> locations, String location) {
        // Checked before adding, so once 512 roots are held even a duplicate location throws.
        if (locations.size() >= MAX_LOCATIONS) {
            throw StorageTelemetrySourceException.unknown(
                    "SOURCE_SCOPE_INCOMPLETE",
                    "Hive telemetry root budget was exceeded");
        }
        locations.add(location);
    }

    /**
     * Turns a SHOW PARTITIONS row into a PARTITION clause. Keys must be identifiers; values are
     * URL-decoded (a literal '+' stays '+', since Hive does not escape it) and backslashes and
     * single quotes are backslash-escaped, as HiveQL reads them. For example, "part=it%27s/n=1"
     * becomes `part`='it\'s',`n`='1'.
     */
    private static String partitionClause(String specification) {
        // Null or blank input fails as invalid rather than producing an empty clause.
        if (specification == null || specification.isBlank()) {
            throw StorageTelemetrySourceException.failed(
                    "SOURCE_VALUE_INVALID",
                    "Hive partition identity is invalid");
        }
        List<String> entries = new ArrayList<>();
        for (String part : specification.split("/")) {
            int equals = part.indexOf('=');
            // Rejects a segment with no '=' (index -1) or an empty key (index 0), such as "dt" or
            // "=1". An empty value is allowed: "dt=" gives `dt`=''.
            if (equals < 1) {
                throw StorageTelemetrySourceException.failed(
                        "SOURCE_VALUE_INVALID",
                        "Hive partition identity is invalid");
            }
            String key = identifier(part.substring(0, equals));
            // URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz".
            // observe reports that as unreachable.
            String value = URLDecoder.decode(
                            part.substring(equals + 1).replace("+", "%2B"),
                            StandardCharsets.UTF_8)
                    .replace("\\", "\\\\")
                    .replace("'", "\\'");
            entries.add("`" + key + "`='" + value + "'");
        }
        return String.join(",", entries);
    }

    /**
     * Hadoop is reached only by reflection through the JDBC connection's class loader. No direct
     * Hadoop types are needed here, but the classes must be visible to that loader.
     */
    private static ContentSummaryValue contentSummary(Connection connection, String location, int timeoutMillis) {
        try {
            ClassLoader loader = connection.getClass().getClassLoader();
            Class<?> configurationType = Class.forName("org.apache.hadoop.conf.Configuration", true, loader);
            Class<?> pathType = Class.forName("org.apache.hadoop.fs.Path", true, loader);
            Object configuration = configurationType.getConstructor().newInstance();
            // The same budget drives all three S3A timeouts, written with a unit, for example 5000
            // becomes "5000ms".
            configurationType.getMethod("set", String.class, String.class).invoke(
                    configuration,
                    "fs.s3a.connection.request.timeout",
                    timeoutMillis + "ms");
            configurationType.getMethod("set", String.class, String.class).invoke(
                    configuration,
                    "fs.s3a.connection.timeout",
                    timeoutMillis + "ms");
            configurationType.getMethod("set", String.class, String.class).invoke(
                    configuration,
                    "fs.s3a.connection.establish.timeout",
                    timeoutMillis + "ms");
            // Limits each S3A listing page to 500 keys.
            configurationType.getMethod("set", String.class, String.class).invoke(
                    configuration,
                    "fs.s3a.paging.maximum",
                    "500");
            // With caching off, getFileSystem returns a private instance, so closing it below
            // cannot close one shared with other callers.
            configurationType.getMethod("set", String.class, String.class).invoke(
                    configuration,
                    "fs.s3a.impl.disable.cache",
                    "true");
            Object path = pathType.getConstructor(String.class).newInstance(location);
            Object fileSystem = pathType.getMethod("getFileSystem", configurationType)
                    .invoke(path, configuration);
            try {
                Object summary = fileSystem.getClass().getMethod("getContentSummary", pathType)
                        .invoke(fileSystem, path);
                // The reflective calls return boxed longs, hence the casts. Length is total bytes
                // under the path, and the file count is recursive.
                long used = (Long) summary.getClass().getMethod("getLength").invoke(summary);
                long files = (Long) summary.getClass().getMethod("getFileCount").invoke(summary);
                return new ContentSummaryValue(used, files);
            } finally {
                // Runs on success and on failure, so each per-location filesystem is released.
                fileSystem.getClass().getMethod("close").invoke(fileSystem);
            }
        } catch (InvocationTargetException exception) {
            // Exceptions thrown inside Hadoop arrive wrapped. Only the immediate cause's class
            // name is checked, and only a name containing "accessdenied" or "forbidden" counts as
            // a definite refusal.
            Throwable cause = exception.getCause();
            String name = cause == null ? "" : cause.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains("accessdenied") || name.contains("forbidden")) {
                throw StorageTelemetrySourceException.failed(
                        "SOURCE_FORBIDDEN",
                        "Hive S3A content summary was forbidden");
            }
            throw StorageTelemetrySourceException.unknown(
                    "SOURCE_UNREACHABLE",
                    "Hive S3A content summary is unavailable");
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw StorageTelemetrySourceException.unknown(
                    "SOURCE_SCOPE_INCOMPLETE",
                    "Hadoop ContentSummary capability is unavailable");
        }
    }

    /**
     * Returns the value unchanged. It serves catalog names, table names and partition keys alike.
     */
    private static String identifier(String value) {
        if (value == null || !IDENTIFIER.matcher(value).matches()) {
            throw StorageTelemetrySourceException.failed(
                    "SOURCE_IDENTITY_MISMATCH",
                    "Hive catalog identity is invalid");
        }
        return value;
    }

    private static StorageTelemetrySourceException sqlFailure(SQLException exception) {
        String state = exception.getSQLState();
        // 28000 is the standard SQLSTATE for invalid authorization, reported as a definite
        // failure.
        if ("28000".equals(state)) {
            return StorageTelemetrySourceException.failed(
                    "SOURCE_AUTH_REJECTED",
                    "Hive telemetry authentication was rejected");
        }
        // 42501 (insufficient privilege) and 42000 (syntax error or access rule violation) are
        // both treated as a definite refusal.
        if ("42501".equals(state) || "42000".equals(state)) {
            return StorageTelemetrySourceException.failed(
                    "SOURCE_FORBIDDEN",
                    "Hive telemetry operation was forbidden");
        }
        // A timeout is reported as unknown, like an unreachable source, not as a definite failure.
        if (exception instanceof SQLTimeoutException
                || "HYT00".equals(state)
                || "HYT01".equals(state)) {
            return StorageTelemetrySourceException.unknown(
                    "SOURCE_TIMEOUT",
                    "Hive telemetry source timed out");
        }
        return StorageTelemetrySourceException.unknown(
                "SOURCE_UNREACHABLE",
                "Hive telemetry source is unavailable");
    }

    /**
     * Carries the two Hadoop ContentSummary figures out of the reflective call.
     */
    private record ContentSummaryValue(long usedBytes, long fileCount) {
    }
}
