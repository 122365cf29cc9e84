/*
 * Reads one table's structure through JDBC DatabaseMetaData for PostgreSQL, SQL Server, Oracle and
 * Dameng sources. structure validates the query, then requires exactly one matching table or view.
 * It collects columns keyed by ordinal position, then primary key columns by key sequence, and
 * assembles the scan result. Every row read checks one shared 8-second deadline and the thread's
 * interrupt flag. Any mismatch, duplicate, gap or missing value throws IllegalStateException
 * METADATA_SCAN_UNAVAILABLE instead of returning a partial structure.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.metadatascan.MetadataScanService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class NativeMetadataScanJdbc {
    private static final Set<String> ENGINES = Set.of(
            "POSTGRESQL", "SQLSERVER", "ORACLE", "DAMENG");
    /**
     * Column cap: reaching this many accepted columns and then seeing one more matching row aborts
     * the scan.
     */
    private static final int MAX_FIELDS = 10_000;

    private NativeMetadataScanJdbc() {}

    static MetadataScanService.TableStructure structure(
            Connection connection, DataSourceView source,
            MetadataScanService.TableQuery query) throws SQLException {
        if (!ENGINES.contains(source.type()) || !source.databaseName().equals(query.database())
                || !name(query.schema()) || !name(query.table())) throw unavailable();
        // Oracle and Dameng are queried with a null catalog; the other engines use the database
        // name as catalog and require the connection's current catalog to equal it.
        boolean logical = Set.of("ORACLE", "DAMENG").contains(source.type());
        String catalog = logical ? null : source.databaseName();
        if (!logical && !catalog.equals(connection.getCatalog())) throw unavailable();
        DatabaseMetaData metadata = connection.getMetaData();
        String escape = metadata.getSearchStringEscape();
        // An escape string is required because schema and table names are passed as LIKE patterns
        // to getTables and getColumns.
        if (escape == null || escape.isEmpty()) throw unavailable();
        long deadline = System.nanoTime() + 8_000_000_000L;
        MetadataScanService.Table table = null;
        try (ResultSet rows = metadata.getTables(catalog, pattern(query.schema(), escape),
                pattern(query.table(), escape), new String[]{"TABLE", "VIEW"})) {
            while (rows.next()) {
                time(deadline);
                // Pattern matches can include rows for other catalogs or names, so only rows with
                // exact catalog, schema and table are kept.
                if (!same(rows, catalog, query)) continue;
                String kind = rows.getString("TABLE_TYPE");
                if (!Set.of("TABLE", "VIEW").contains(kind)) continue;
                // A second exact match makes the table ambiguous and fails the scan.
                if (table != null) throw unavailable();
                table = new MetadataScanService.Table(source.databaseName(), query.table(),
                        "VIEW".equals(kind) ? "View" : "Regular",
                        rows.getString("REMARKS"), query.schema());
            }
        }
        if (table == null) throw unavailable();
        record Column(String name, String type, String nativeType, int ordinal,
                Integer length, Integer precision, Integer scale, Boolean nullable,
                String description, String defaultValue) {}
        // TreeMap keeps columns ordered by ordinal, and names catches a column name reported
        // twice.
        Map<Integer, Column> fields = new TreeMap<>();
        Set<String> names = new HashSet<>();
        try (ResultSet rows = metadata.getColumns(catalog, pattern(query.schema(), escape),
                pattern(query.table(), escape), "%")) {
            while (rows.next()) {
                time(deadline);
                if (!same(rows, catalog, query)) continue;
                if (fields.size() >= MAX_FIELDS) throw unavailable();
                String column = rows.getString("COLUMN_NAME");
                String nativeType = rows.getString("TYPE_NAME");
                int ordinal = rows.getInt("ORDINAL_POSITION");
                // wasNull here refers to ORDINAL_POSITION, so a null ordinal is rejected rather
                // than read as 0.
                if (rows.wasNull() || ordinal < 1 || !name(column) || !names.add(column)
                        || nativeType == null || nativeType.isBlank()) throw unavailable();
                int jdbcType = rows.getInt("DATA_TYPE");
                if (rows.wasNull()) throw unavailable();
                String type;
                try {
                    // JDBCType.valueOf throws for vendor codes outside the standard set; those
                    // columns get type OTHER.
                    type = JDBCType.valueOf(jdbcType).getName();
                } catch (IllegalArgumentException vendorType) {
                    type = "OTHER";
                }
                Integer size = integer(rows, "COLUMN_SIZE");
                Integer scale = integer(rows, "DECIMAL_DIGITS");
                int nullableCode = rows.getInt("NULLABLE");
                boolean unknown = rows.wasNull();
                // columnNoNulls maps to FALSE, columnNullable to TRUE, and columnNullableUnknown
                // or a null value to null.
                Boolean nullable = unknown ? null : nullableCode == DatabaseMetaData.columnNoNulls ? Boolean.FALSE
                        : nullableCode == DatabaseMetaData.columnNullable ? Boolean.TRUE : null;
                // For character and binary types COLUMN_SIZE is a length; for others it is a
                // precision. VARCHAR size 255 gives length 255 and null precision, while DECIMAL
                // size 10 gives precision 10.
                boolean character = Set.of(Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR,
                        Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR,
                        Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY).contains(jdbcType);
                Column field = new Column(column, type, nativeType, ordinal,
                        character ? size : null, character ? null : size, scale, nullable,
                        rows.getString("REMARKS"), rows.getString("COLUMN_DEF"));
                if (fields.putIfAbsent(ordinal, field) != null) throw unavailable();
            }
        }
        if (fields.isEmpty()) throw unavailable();
        Map<Integer, String> primary = new TreeMap<>();
        Set<String> primaryNames = new HashSet<>();
        // getPrimaryKeys takes exact names rather than patterns, so the names are passed
        // unescaped.
        try (ResultSet rows = metadata.getPrimaryKeys(catalog, query.schema(), query.table())) {
            while (rows.next()) {
                time(deadline);
                if (!same(rows, catalog, query)) continue;
                int sequence = rows.getInt("KEY_SEQ");
                boolean unknown = rows.wasNull();
                String column = rows.getString("COLUMN_NAME");
                // Each key column must be a known column, appear once, and hold a unique sequence
                // within 1..MAX_FIELDS.
                if (unknown || sequence < 1 || sequence > MAX_FIELDS || !names.contains(column)
                        || !primaryNames.add(column) || primary.putIfAbsent(sequence, column) != null) {
                    throw unavailable();
                }
            }
        }
        // Key sequences must run from 1 without gaps: {1,2} passes, while {1,3} fails because 2 is
        // missing.
        for (int i = 1; i <= primary.size(); i++) if (!primary.containsKey(i)) throw unavailable();
        time(deadline);
        List<MetadataScanService.Field> columns = fields.values().stream()
                .map(f -> new MetadataScanService.Field(f.name(), f.type(), f.nativeType(),
                        f.ordinal(), f.length(), f.precision(), f.scale(), f.nullable(),
                        primaryNames.contains(f.name()) ? "PRIMARY_KEY"
                                : Boolean.FALSE.equals(f.nullable()) ? "NOT_NULL" : null,
                        f.description(), f.defaultValue()))
                .toList();
        // Primary key columns are listed in key sequence order, which can differ from their column
        // ordinal order.
        List<MetadataScanService.Constraint> constraints = primary.isEmpty() ? List.of()
                : List.of(new MetadataScanService.Constraint("PRIMARY_KEY",
                List.copyOf(primary.values()), null, List.of()));
        return new MetadataScanService.TableStructure(table, columns, constraints, List.of(), null,
                true, LocalDateTime.now(ZoneOffset.UTC));
    }

    /**
     * With a null catalog, rows whose TABLE_CAT is null or empty are both accepted.
     */
    private static boolean same(ResultSet rows, String catalog, MetadataScanService.TableQuery query)
            throws SQLException {
        String actualCatalog = rows.getString("TABLE_CAT");
        return (catalog == null ? actualCatalog == null || actualCatalog.isEmpty()
                : catalog.equals(actualCatalog))
                && query.schema().equals(rows.getString("TABLE_SCHEM"))
                && query.table().equals(rows.getString("TABLE_NAME"));
    }

    private static String pattern(String name, String escape) {
        // The escape is doubled first so the escapes inserted afterwards are not doubled again;
        // with escape \ the name a_b% becomes a\_b\%.
        return name.replace(escape, escape + escape).replace("_", escape + "_")
                .replace("%", escape + "%");
    }

    private static boolean name(String name) {
        // Rejects null, blank, longer than 512 characters, or containing a NUL character.
        return name != null && !name.isBlank() && name.length() <= 512 && name.indexOf(0) < 0;
    }

    private static Integer integer(ResultSet rows, String name) throws SQLException {
        long value = rows.getLong(name);
        // Null, negative, or beyond int range becomes null; 2147483648 therefore yields null
        // rather than an overflowed int.
        return rows.wasNull() || value < 0L || value > Integer.MAX_VALUE ? null : (int) value;
    }

    private static void time(long deadline) {
        // The interrupt flag is checked without being cleared, so it remains set for the caller.
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw unavailable();
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("METADATA_SCAN_UNAVAILABLE");
    }
}
