/*
 * Reads a table's column and index metadata over JDBC in two forms. read turns the column listing
 * into directory columns with parsed precision and scale. structure combines the column listing,
 * the create statement and the index listing into a snapshot and a SHA-256 fingerprint, feeding
 * values to the digest through part in a fixed order so the same metadata gives the same hash.
 * Both set the connection read-only, bound network and query time, allow at most 128 columns, and
 * reject any row they cannot parse with an IllegalArgumentException carrying a code.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DorisColumnMetadataReader {
    private DorisColumnMetadataReader() {
    }

    /**
     * Splits a type into its name and up to two parenthesised numbers: decimal(10, 2) gives 10 and
     * 2, varchar(64) gives 64 and nothing, int gives neither. Each number has at most nine digits,
     * so Integer.parseInt cannot overflow. Any text after the closing parenthesis makes the match
     * fail.
     */
    private static final Pattern TYPE = Pattern.compile(
            "^([A-Za-z][A-Za-z0-9_]*)(?:\\s*\\((\\d{1,9})(?:,\\s*(\\d{1,9}))?\\))?$");

    /**
     * Returns an unmodifiable list in server order, with absent numbers reported as 0. Unlike the
     * widening reader, names here may contain a dollar sign.
     */
    public static List<TableFileIntegrationService.DirectoryColumn> read(
            Connection connection, String namespace, String table) throws SQLException {
        if (namespace == null || table == null
                || !namespace.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")
                || !table.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")) {
            throw new IllegalArgumentException("COLUMN_OBJECT_INVALID");
        }
        // Read-only mode is set on the caller's connection and is not reset afterwards.
        connection.setReadOnly(true);
        connection.setNetworkTimeout(Runnable::run, 5_000);
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            // One row beyond the limit, so the check below can see a 129th column and reject the
            // table.
            statement.setMaxRows(129);
            try (ResultSet rows = statement.executeQuery(
                    "SHOW FULL COLUMNS FROM `" + namespace + "`.`" + table + "`")) {
                ArrayList<TableFileIntegrationService.DirectoryColumn> columns = new ArrayList<>();
                while (rows.next()) {
                    if (columns.size() >= 128 || Thread.currentThread().isInterrupted()) {
                        throw new IllegalArgumentException("COLUMN_LIMIT");
                    }
                    String type = rows.getString("Type");
                    String name = rows.getString("Field");
                    String nullable = rows.getString("Null");
                    String comment = rows.getString("Comment");
                    if (type == null || type.length() > 128
                            || name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")) {
                        throw new IllegalArgumentException("COLUMN_TYPE_INVALID");
                    }
                    // The type is trimmed only for parsing; the untrimmed text goes into the
                    // result.
                    Matcher parsed = TYPE.matcher(type.trim());
                    if (!parsed.matches()) {
                        throw new IllegalArgumentException("COLUMN_TYPE_INVALID");
                    }
                    int precision = parsed.group(2) == null ? 0 : Integer.parseInt(parsed.group(2));
                    int scale = parsed.group(3) == null ? 0 : Integer.parseInt(parsed.group(3));
                    // Date-time types take their scale from DataSourceObjects.temporalPrecision
                    // and report precision 0, and a negative result is rejected.
                    if (Set.of("DATETIME", "DATETIMEV2", "TIMESTAMP")
                            .contains(parsed.group(1).toUpperCase(Locale.ROOT))) {
                        scale = DataSourceObjects.temporalPrecision(type);
                        if (scale < 0) {
                            throw new IllegalArgumentException("COLUMN_TEMPORAL_PRECISION_INVALID");
                        }
                        precision = 0;
                    }
                    // A Null value other than YES or NO becomes a null Boolean instead of an
                    // error.
                    Boolean allowsNull = "YES".equalsIgnoreCase(nullable) ? Boolean.TRUE
                            : "NO".equalsIgnoreCase(nullable) ? Boolean.FALSE : null;
                    columns.add(new TableFileIntegrationService.DirectoryColumn(
                            name, type, precision, scale, allowsNull, comment));
                }
                // Names are compared case-insensitively, so Id and ID together count as duplicates
                // and, like an empty table, are reported as COLUMN_LIMIT.
                if (columns.isEmpty() || columns.stream()
                        .map(c -> c.name().toLowerCase(Locale.ROOT)).distinct().count() != columns.size()) {
                    throw new IllegalArgumentException("COLUMN_LIMIT");
                }
                return List.copyOf(columns);
            }
        }
    }

    /**
     * sha256 is the lower-case hex fingerprint. Columns show a default only as present or absent,
     * but the fingerprint covers the raw default text, so changing a default changes the hash
     * while the visible column stays the same.
     */
    public record Snapshot(String sha256,
            List<TableFileIntegrationService.StructureColumn> columns,
            List<TableFileIntegrationService.StructureIndex> indexes) {
    }

    /**
     * The digest takes a fixed tag, the namespace and the table, then each column's seven raw
     * values in listing order, then the create statement, then the sorted index rows. The
     * namespace may not contain a dollar sign here, while the table name may.
     */
    public static Snapshot structure(Connection connection, String namespace, String table)
            throws SQLException {
        if (namespace == null || table == null
                || !namespace.matches("[A-Za-z_][A-Za-z0-9_]{0,127}")
                || !table.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")) {
            throw new IllegalArgumentException("STRUCTURE_OBJECT_INVALID");
        }
        connection.setReadOnly(true);
        connection.setNetworkTimeout(Runnable::run, 5_000);
        // Both names passed the identifier patterns above before being placed between backticks.
        String object = "`" + namespace + "`.`" + table + "`";
        MessageDigest digest = sha();
        // Changing this tag changes every fingerprint, so it marks the version of the encoding.
        part(digest, "DORIS_INTERNAL_STRUCTURE_V1");
        part(digest, namespace);
        part(digest, table);
        List<TableFileIntegrationService.StructureColumn> columns = new ArrayList<>();
        // Lower-cased column names seen so far. They are used to reject case-insensitive
        // duplicates and later to check that every index row names a listed column.
        Set<String> seen = new HashSet<>();
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(2);
            statement.setMaxRows(129);
            try (ResultSet rows = statement.executeQuery("SHOW FULL COLUMNS FROM " + object)) {
                while (rows.next()) {
                    if (columns.size() >= 128 || Thread.currentThread().isInterrupted()) {
                        throw new IllegalArgumentException("STRUCTURE_LIMIT");
                    }
                    String name = rows.getString("Field");
                    String type = rows.getString("Type");
                    if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")
                            || !seen.add(name.toLowerCase(Locale.ROOT))
                            || type == null || type.length() > 128) {
                        throw new IllegalArgumentException("STRUCTURE_COLUMN_INVALID");
                    }
                    Matcher parsed = TYPE.matcher(type.trim());
                    if (!parsed.matches()) {
                        throw new IllegalArgumentException("STRUCTURE_TYPE_INVALID");
                    }
                    int precision = parsed.group(2) == null ? 0 : Integer.parseInt(parsed.group(2));
                    int scale = parsed.group(3) == null ? 0 : Integer.parseInt(parsed.group(3));
                    if (Set.of("DATETIME", "DATETIMEV2", "TIMESTAMP")
                            .contains(parsed.group(1).toUpperCase(Locale.ROOT))) {
                        scale = DataSourceObjects.temporalPrecision(type);
                        if (scale < 0) {
                            throw new IllegalArgumentException("STRUCTURE_TYPE_INVALID");
                        }
                        precision = 0;
                    }
                    String nullFlag = rows.getString("Null");
                    String key = rows.getString("Key");
                    Boolean nullable = null;
                    if ("YES".equalsIgnoreCase(nullFlag)) {
                        nullable = true;
                    } else if ("NO".equalsIgnoreCase(nullFlag)) {
                        nullable = false;
                    }
                    // Only YES or NO survive, normalised to upper case. Anything else becomes null
                    // with UNKNOWN evidence.
                    String marker = "YES".equalsIgnoreCase(key) ? "YES"
                            : "NO".equalsIgnoreCase(key) ? "NO" : null;
                    String defaultValue = rows.getString("Default");
                    String comment = rows.getString("Comment");
                    String extra = rows.getString("Extra");
                    if ((defaultValue != null && defaultValue.length() > 4_096)
                            || (comment != null && comment.length() > 4_096)
                            || (extra != null && extra.length() > 4_096)) {
                        throw new IllegalArgumentException("STRUCTURE_LIMIT");
                    }
                    // Values are hashed as read, nulls and raw default included, before the masked
                    // column is built.
                    part(digest, name);
                    part(digest, type);
                    part(digest, nullFlag);
                    part(digest, key);
                    part(digest, defaultValue);
                    part(digest, comment);
                    part(digest, extra);
                    // Evidence is CONFIRMED when the server gave a usable value and UNKNOWN
                    // otherwise, so a null default is reported as unknown rather than as no
                    // default.
                    columns.add(new TableFileIntegrationService.StructureColumn(
                            name, type, precision, scale, nullable,
                            nullable == null
                                    ? TableFileIntegrationService.EvidenceState.UNKNOWN
                                    : TableFileIntegrationService.EvidenceState.CONFIRMED,
                            marker,
                            marker == null
                                    ? TableFileIntegrationService.EvidenceState.UNKNOWN
                                    : TableFileIntegrationService.EvidenceState.CONFIRMED,
                            defaultValue == null ? null : "REDACTED_PRESENT",
                            defaultValue == null
                                    ? TableFileIntegrationService.EvidenceState.UNKNOWN
                                    : TableFileIntegrationService.EvidenceState.CONFIRMED,
                            comment,
                            comment == null
                                    ? TableFileIntegrationService.EvidenceState.UNKNOWN
                                    : TableFileIntegrationService.EvidenceState.CONFIRMED));
                }
            }
        }
        // Reached only when the listing had no rows, because any row that fails validation throws
        // earlier.
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("STRUCTURE_COLUMNS_MISSING");
        }
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(2);
            // Allowing two rows lets the check below notice a second create statement and reject
            // it.
            statement.setMaxRows(2);
            try (ResultSet rows = statement.executeQuery("SHOW CREATE TABLE " + object)) {
                if (!rows.next()) {
                    throw new IllegalArgumentException("STRUCTURE_DDL_MISSING");
                }
                String returnedName = rows.getString("Table");
                String ddl = rows.getString("Create Table");
                // The statement must name the same table, fit in 262,144 characters, start with
                // CREATE TABLE, and have a line that begins with a closing parenthesis followed by
                // ENGINE = OLAP. Because it is hashed whole, any change in its text changes the
                // fingerprint.
                if (!table.equals(returnedName) || ddl == null || ddl.length() > 262_144
                        || !ddl.toUpperCase(Locale.ROOT).startsWith("CREATE TABLE ")
                        || !Pattern.compile("(?im)^\\)\\s*ENGINE\\s*=\\s*OLAP\\b")
                        .matcher(ddl).find() || rows.next()) {
                    throw new IllegalArgumentException("STRUCTURE_DDL_INVALID");
                }
                part(digest, ddl);
            }
        }
        List<TableFileIntegrationService.StructureIndex> indexes = new ArrayList<>();
        List<List<String>> indexRows = new ArrayList<>();
        LinkedHashMap<String, List<String>> indexColumns = new LinkedHashMap<>();
        LinkedHashMap<String, String> indexTypes = new LinkedHashMap<>();
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(2);
            // One row over the 256-row limit, so the counter below can detect an overflow.
            statement.setMaxRows(257);
            try (ResultSet rows = statement.executeQuery("SHOW INDEX FROM " + object)) {
                ResultSetMetaData metadata = rows.getMetaData();
                Set<String> labels = new HashSet<>();
                for (int i = 1; i <= metadata.getColumnCount(); i++) {
                    labels.add(metadata.getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
                if (!labels.containsAll(Set.of("table", "key_name", "seq_in_index",
                        "column_name", "index_type", "properties", "comment"))) {
                    throw new IllegalArgumentException("STRUCTURE_INDEX_SCHEMA_UNKNOWN");
                }
                int count = 0;
                while (rows.next()) {
                    if (++count > 256 || Thread.currentThread().isInterrupted()) {
                        throw new IllegalArgumentException("STRUCTURE_LIMIT");
                    }
                    String indexedTable = rows.getString("Table");
                    String name = rows.getString("Key_name");
                    String position = rows.getString("Seq_in_index");
                    String column = rows.getString("Column_name");
                    String type = rows.getString("Index_type");
                    // A row must belong to the same table, name a listed column, have a position
                    // from 1 to 9999 and have type INVERTED or ANN. A null column or type is
                    // replaced by an empty string, so it fails these checks instead of throwing a
                    // NullPointerException.
                    if (!table.equals(indexedTable) || name == null
                            || !name.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")
                            || !seen.contains(column == null ? ""
                            : column.toLowerCase(Locale.ROOT)) || position == null
                            || !position.matches("[1-9][0-9]{0,3}")
                            || !Set.of("INVERTED", "ANN").contains(type == null
                            ? "" : type.toUpperCase(Locale.ROOT))) {
                        throw new IllegalArgumentException("STRUCTURE_INDEX_INVALID");
                    }
                    String properties = rows.getString("Properties");
                    String description = rows.getString("Comment");
                    if ((properties != null && properties.length() > 4_096)
                            || (description != null && description.length() > 4_096)) {
                        throw new IllegalArgumentException("STRUCTURE_LIMIT");
                    }
                    // Rows are collected rather than hashed at once so that sorting can fix their
                    // order first. The type is stored upper-cased.
                    indexRows.add(Arrays.asList(indexedTable, name, position, column,
                            type.toUpperCase(Locale.ROOT), properties, description));
                }
            }
        }
        // Sorting by lower-cased index name and then numeric position makes grouping and the hash
        // independent of arrival order. Positions parse without error because they were checked to
        // be one to four digits.
        indexRows.sort(Comparator.<List<String>, String>comparing(
                indexRow -> indexRow.get(1).toLowerCase(Locale.ROOT))
                .thenComparingInt(indexRow -> Integer.parseInt(indexRow.get(2))));
        for (List<String> row : indexRows) {
            String name = row.get(1);
            String column = row.get(3);
            String type = row.get(4);
            String key = name.toLowerCase(Locale.ROOT);
            List<String> grouped = indexColumns.computeIfAbsent(key, ignored -> new ArrayList<>());
            indexTypes.putIfAbsent(key, type);
            // Within one index the type must not change, positions must run 1, 2, 3 without gaps
            // or repeats, and a column may appear only once. Example: rows at positions 1 and 3
            // fail on the second row, since 3 is not 2.
            if (!indexTypes.get(key).equals(type)
                    || Integer.parseInt(row.get(2)) != grouped.size() + 1
                    || grouped.stream().anyMatch(column::equalsIgnoreCase)) {
                throw new IllegalArgumentException("STRUCTURE_INDEX_INVALID");
            }
            grouped.add(column);
            // Only rows that pass grouping are hashed, each with all seven values, properties and
            // comment included.
            row.forEach(value -> part(digest, value));
        }
        // Result index names are the lower-cased keys in sorted order, each with its columns in
        // position order.
        indexColumns.forEach((indexName, values) -> indexes.add(new TableFileIntegrationService.StructureIndex(
                indexName, indexTypes.get(indexName), List.copyOf(values))));
        return new Snapshot(hex(digest.digest()), List.copyOf(columns), List.copyOf(indexes));
    }

    /**
     * Wraps the checked exception so callers need not declare it.
     */
    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    // Length-prefixed so that adjacent values cannot collide; null is encoded as length -1.
    private static void part(MessageDigest digest, String value) {
        // Example: "ab" adds a four-byte big-endian length of 2 and then two bytes, while the
        // empty string adds length 0 and no bytes, so it never hashes the same as null.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(value == null ? -1 : bytes.length).array());
        digest.update(bytes);
    }

    private static String hex(byte[] bytes) {
        // A 32-byte SHA-256 value becomes 64 lower-case hex characters.
        return HexFormat.of().formatHex(bytes);
    }
}
