/*
 * Widens one CHAR or VARCHAR column in place and confirms the result by reading the column list
 * back. execute checks the request, reads every column's facts through read, verifies that the
 * change only grows the length, rereads to make sure nothing changed meanwhile, runs the statement
 * built by the policy object, and compares a third read against the expected map. Every comparison
 * is whole-map record equality, so a difference in any column's type, flags, default, extra or
 * comment counts as a change.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DorisCharacterWidening {
    /**
     * One row of the column listing. Equality over all seven fields is what the before, expected
     * and readback comparisons rely on, and toString hides the values so a logged map shows no
     * defaults or comments.
     */
    record Facts(String name, String type, boolean nullable, boolean key, String defaultValue, String extra, String comment) {
        public String toString() { return "ColumnFacts[REDACTED]"; }
        /**
         * Copies every field except the type, to model the column's state after widening.
         */
        Facts withType(String value) {
            return new Facts(name, value, nullable, key, defaultValue, extra, comment);
        }
    }

    private DorisCharacterWidening() {
    }

    /**
     * Must match the whole type text, so a type with spaces or any suffix is treated as not
     * widenable. The length has at most six digits, so Integer.parseInt cannot overflow.
     */
    private static final Pattern CHARACTER = Pattern.compile("(?i)(CHAR|VARCHAR)\\((\\d{1,6})\\)");
    /**
     * Lower-cased header labels that the listing must contain before any row is read.
     */
    private static final Set<String> LABELS = Set.of("field", "type", "null", "key", "default", "extra", "comment");

    static TableFileIntegrationService.MutationResult execute(Connection connection, TableFileIntegrationService.SchemaCommand command, TableFileSqlPolicy policy) throws SQLException {
        // Only exactly 32 lower-case hex characters pass, before any database access.
        if (command.requestId() == null || !command.requestId().matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("REQUEST_ID_INVALID");
        }
        policy.schema(command);
        Map<String, Facts> before = read(connection, command);
        Facts column = before.get(command.columnName());
        if (column == null) {
            throw new IllegalArgumentException("COLUMN_NOT_FOUND");
        }
        // Example: stored varchar(20) with target VARCHAR and precision 64 passes, while target
        // CHAR, a null precision or precision 10 all fail as narrowing.
        Matcher parsed = CHARACTER.matcher(column.type());
        if (!(parsed.matches() && parsed.group(1).equalsIgnoreCase(command.targetType().name())
                && command.precision() != null && command.precision() >= Integer.parseInt(parsed.group(2)))) {
            throw new IllegalArgumentException("COLUMN_WIDEN_WOULD_NARROW");
        }
        // extra cannot be null here because read rejects null values.
        if (!column.extra().isEmpty() && !"NONE".equalsIgnoreCase(column.extra())) {
            throw new IllegalArgumentException("COLUMN_ATTRIBUTES_UNSUPPORTED");
        }
        String sql = policy.characterWiden(command, column.nullable(), column.key(), column.defaultValue(), column.comment());
        // read lower-cases stored types, so this is lower-cased too: VARCHAR with 64 gives
        // varchar(64).
        String targetType = command.targetType().name().toLowerCase(Locale.ROOT) + "(" + command.precision() + ")";
        Map<String, Facts> expected = new LinkedHashMap<>(before);
        expected.put(column.name(), column.withType(targetType));
        // The statement was built from the first read, so it is only run if a second read finds
        // nothing changed in between.
        if (!before.equals(read(connection, command))) {
            throw new IllegalArgumentException("COLUMN_STRUCTURE_CHANGED");
        }
        // Skip the ALTER when the column already has the requested type.
        if (!before.equals(expected)) {
            // The statement is never followed by an explicit commit, so the connection must be
            // writable with autocommit on.
            connection.setReadOnly(false);
            connection.setAutoCommit(true);
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(5);
                statement.execute(sql);
            }
        }
        // A readback that differs from the expected map yields UNKNOWN with a pending code and a
        // message asking the user to refresh the table structure first, instead of an exception.
        if (!expected.equals(read(connection, command))) {
            return new TableFileIntegrationService.MutationResult(TableFileIntegrationService.State.UNKNOWN,
                    true, null, "COLUMN_WIDEN_READBACK_PENDING",
                    "字段扩容结果尚未确认，请刷新表结构后再操作",
                    LocalDateTime.now());
        }
        return new TableFileIntegrationService.MutationResult(TableFileIntegrationService.State.CONFIRMED,
                false, null, null, null, LocalDateTime.now());
    }

    /**
     * Returns the table's columns keyed by exact name in server order. Both names are limited to
     * letters, digits and underscores before being spliced between backticks.
     */
    static Map<String, Facts> read(Connection connection, TableFileIntegrationService.SchemaCommand command) throws SQLException {
        if (command.namespaceName() == null || command.objectName() == null
                || !command.namespaceName().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")
                || !command.objectName().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) {
            throw new IllegalArgumentException("COLUMN_OBJECT_INVALID");
        }
        // The executor runs abort work on the calling thread, and socket waits are capped at five
        // seconds.
        connection.setNetworkTimeout(Runnable::run, 5_000);
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            // One row beyond the 128 allowed, so the loop sees the 129th and rejects the table
            // instead of truncating it.
            statement.setMaxRows(129);
            try (ResultSet rows = statement.executeQuery("SHOW FULL COLUMNS FROM `"
                    + command.namespaceName() + "`.`" + command.objectName() + "`")) {
                Set<String> labels = new HashSet<>();
                ResultSetMetaData md = rows.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    labels.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
                if (!labels.containsAll(LABELS)) {
                    throw new IllegalArgumentException("COLUMN_ATTRIBUTES_MISSING");
                }
                Map<String, Facts> facts = new LinkedHashMap<>();
                while (rows.next()) {
                    if (facts.size() >= 128 || Thread.currentThread().isInterrupted()) {
                        throw new IllegalArgumentException("COLUMN_LIMIT");
                    }
                    String name = rows.getString("Field");
                    String type = rows.getString("Type");
                    String nullable = rows.getString("Null");
                    String key = rows.getString("Key");
                    String value = rows.getString("Default");
                    String extra = rows.getString("Extra");
                    String comment = rows.getString("Comment");
                    // Null and Key must each be YES or NO, and type, comment and extra must be
                    // present. A null default is allowed.
                    if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")
                            || type == null || type.length() > 128
                            || comment == null || comment.length() > 4_096
                            || extra == null || extra.length() > 128
                            || value != null && value.length() > 4_096
                            || (!"YES".equalsIgnoreCase(nullable) && !"NO".equalsIgnoreCase(nullable))
                            || (!"YES".equalsIgnoreCase(key) && !"NO".equalsIgnoreCase(key))) {
                        throw new IllegalArgumentException("COLUMN_ATTRIBUTES_MISSING");
                    }
                    Facts entry = new Facts(name, type.toLowerCase(Locale.ROOT),
                            "YES".equalsIgnoreCase(nullable),
                            "YES".equalsIgnoreCase(key), value,
                            extra, comment);
                    // Duplicates are matched by exact name, so names differing only in case are
                    // both kept.
                    if (facts.putIfAbsent(name, entry) != null) {
                        throw new IllegalArgumentException("COLUMN_DUPLICATE");
                    }
                }
                if (facts.isEmpty()) {
                    throw new IllegalArgumentException("COLUMN_NOT_FOUND");
                }
                return facts;
            }
        }
    }
}
