/*
 * Serves the metadata-scan interface over Dubbo: it resolves a caller's source reference to a
 * registered data source, lists its tables page by page, and describes one table's columns,
 * constraints and partition columns. Every public method first goes through source(), which checks
 * the reference against the registry record and then runs the readiness and active-connection
 * checks. Hive sources are read through the Hive process, schema-bearing types through
 * NativeMetadataScanJdbc, and MySQL, MariaDB and Doris through information_schema on a connection
 * opened here. Any failure, including an interrupt, reaches the caller as the same
 * METADATA_SCAN_UNAVAILABLE exception.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;
import cn.bririro.datagov.integration.api.metadatascan.MetadataScanService;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * retries = 0 means Dubbo does not re-send a call that fails or runs past the 15 second timeout.
 */
@DubboService(interfaceClass = MetadataScanService.class, version = "1.0.0", group = "aixun-datagov-metadata-scan", timeout = 15000, retries = 0, register = false)
public class NativeMetadataScanService implements MetadataScanService {
    private final DataSourceRegistry registry;
    private final DataSourceObjectConnection connections;
    /**
     * Serves Hive sources both for table pages and for the paged column reads in hiveStructure.
     */
    private final DataSourceProfileHiveProcess hive;

    public NativeMetadataScanService(DataSourceRegistry registry, DataSourceObjectConnection connections,
            DataSourceProfileHiveProcess hive) {
        this.registry = registry;
        this.connections = connections;
        this.hive = hive;
    }

    @Override
    public String database(Source ref) {
        // The name is returned only after every check in source() has passed.
        return source(ref).databaseName();
    }

    @Override
    public SourceIdentity identity(Source ref) {
        DataSourceView current = source(ref);
        // The flag is true for every admitted type outside the four flat ones, so given source()'s
        // type list it is true for POSTGRESQL, SQLSERVER, ORACLE and DAMENG only.
        return new SourceIdentity(current.databaseName(),
                !Set.of("MYSQL", "MARIADB", "DORIS", "HIVE").contains(current.type()));
    }

    private DataSourceView source(Source ref) {
        // Precondition: all three ids must be positive and the version zero or more; a null
        // reference fails the same way.
        if (ref == null || ref.actorId() <= 0 || ref.orgId() <= 0 || ref.sourceId() <= 0 || ref.sourceVersion() < 0) {
            throw unavailable();
        }
        DataSourceView value = registry.find(new DataSourceAccessScope(ref.actorId(), ref.orgId()), ref.sourceId());
        // The registry record must match the reference exactly, so a reference taken at version 3
        // fails once the source is at version 4. The type must also be one of the eight listed.
        if (value.id() != ref.sourceId() || value.orgScopeId() != ref.orgId() || value.version() != ref.sourceVersion()
                || !Set.of("MYSQL", "MARIADB", "DORIS", "HIVE", "POSTGRESQL", "SQLSERVER", "ORACLE", "DAMENG")
                        .contains(value.type())) {
            throw unavailable();
        }
        // These two calls are made only for their checks; their results are not used.
        DataSourceProfileBrowsePolicy.ready(value, ref.sourceVersion());
        connections.requireActive(value);
        return value;
    }

    @Override
    public ScanPage tables(ScanQuery query) {
        // The page size must be between 1 and 100.
        if (query == null || query.limit() < 1 || query.limit() > 100) {
            throw unavailable();
        }
        DataSourceView source = source(query.source());
        DataSourceAccessScope scope = new DataSourceAccessScope(query.source().actorId(), query.source().orgId());
        try {
            // Asks for TABLE objects in the source's own database, carrying the caller's cursor
            // and limit.
            var request = new DataSourceProfileBrowseService.ObjectQuery(source.id(),
                    source.version(), "TABLE", source.databaseName(), null,
                    null, query.cursor(), query.limit());
            // A Doris connection must pass requireInternalDoris before any rows are read.
            var rows = "HIVE".equals(source.type()) ? hive.read(source, scope, request, query.cursor())
                    : connections.profileMetadata(source, scope, null, c -> {
                        if ("DORIS".equals(source.type())) {
                            DataSourceObjectJdbc.requireInternalDoris(c);
                        }
                        return DataSourceProfileBrowseJdbc.read(c, source, request, query.cursor());
                    });
            // one row beyond the limit signals a further page
            boolean more = rows.size() > query.limit();
            // With limit 50 and 51 rows, the first 50 are returned, the cursor is the key of the
            // 50th row and the complete flag is false. With 50 rows or fewer, the cursor is null
            // and the flag is true.
            var selected = more ? rows.subList(0, query.limit()) : rows;
            // Only kind VIEW maps to "View"; every other kind is reported as "Regular".
            return new ScanPage(selected.stream()
                    .map(t -> new Table(t.catalog(), t.name(),
                            "VIEW".equals(t.kind()) ? "View" : "Regular", null, t.schema()))
                    .toList(), more ? DataSourceProfileBrowseJdbc.key(selected.getLast()) : null, !more,
                    LocalDateTime.now(ZoneOffset.UTC));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the error is turned into the common failure.
            Thread.currentThread().interrupt();
            throw unavailable();
        } catch (Exception e) {
            // Other errors, including the checks' own IllegalStateException, become one error, so
            // the caller cannot tell them apart.
            throw unavailable();
        }
    }

    @Override
    public TableStructure structure(TableQuery query) {
        // The table name must be non-blank and at most 512 characters long.
        if (query == null || query.table() == null || query.table().isBlank() || query.table().length() > 512) {
            throw unavailable();
        }
        DataSourceView source = source(query.source());
        // Comparison is exact and case-sensitive against the registered database name.
        if (!source.databaseName().equals(query.database())) {
            throw unavailable();
        }
        // flat sources have no schema level below the database
        boolean flat = Set.of("MYSQL", "MARIADB", "DORIS", "HIVE").contains(source.type());
        // Because && binds tighter than ||, a flat source fails on any schema, even an empty one.
        // A schema-bearing source fails on a null or blank schema.
        if (flat && query.schema() != null || !flat && (query.schema() == null || query.schema().isBlank())) {
            throw unavailable();
        }
        DataSourceAccessScope scope = new DataSourceAccessScope(query.source().actorId(), query.source().orgId());
        try {
            if ("HIVE".equals(source.type())) {
                return hiveStructure(source, scope, query);
            }
            // Schema-bearing sources run their lookup through the profileMetadata callback; only
            // the flat path below opens its own connection.
            if (!flat) {
                return connections.profileMetadata(source, scope, null,
                        conn -> NativeMetadataScanJdbc.structure(conn, source, query));
            }
            // The connection is closed by try-with-resources when this block exits, whether it
            // returns or throws.
            try (var c = connections.open(source, scope)) {
                if ("DORIS".equals(source.type())) {
                    DataSourceObjectJdbc.requireInternalDoris(c);
                }
                Table table = null;
                try (var s = c.prepareStatement(
                        "SELECT table_name,table_type,table_comment FROM information_schema.tables WHERE table_schema=? AND table_name=?")) {
                    s.setString(1, source.databaseName());
                    s.setString(2, query.table());
                    // Each information_schema query here has an 8 second timeout.
                    s.setQueryTimeout(8);
                    try (var r = s.executeQuery()) {
                        while (r.next()) {
                            // Names are re-checked exactly in Java, so a row whose name differs
                            // only in letter case is skipped.
                            if (!query.table().equals(r.getString(1))) {
                                continue;
                            }
                            // Two exact matches make the table ambiguous, so the call fails.
                            if (table != null) {
                                throw unavailable();
                            }
                            table = new Table(source.databaseName(), r.getString(1),
                                    "VIEW".equals(r.getString(2)) ? "View" : "Regular",
                                    r.getString(3));
                        }
                    }
                }
                // A table that is not found fails.
                if (table == null) {
                    throw unavailable();
                }
                List<Field> fields = new ArrayList<>();
                List<String> primary = new ArrayList<>();
                try (var s = c.prepareStatement(
                        "SELECT column_name,data_type,column_type,ordinal_position,character_maximum_length,numeric_precision,numeric_scale,is_nullable,column_key,column_comment,column_default,table_schema,table_name FROM information_schema.columns WHERE table_schema=? AND table_name=? ORDER BY ordinal_position")) {
                    s.setString(1, source.databaseName());
                    s.setString(2, query.table());
                    s.setQueryTimeout(8);
                    try (var r = s.executeQuery()) {
                        while (r.next()) {
                            // Rows are filtered again on table_schema and table_name, the same way
                            // as the table lookup above.
                            if (!source.databaseName().equals(r.getString(12)) || !query.table().equals(
                                    r.getString(13))) {
                                continue;
                            }
                            // At most 10,000 columns are accepted; the 10,001st matching row fails
                            // the call.
                            if (fields.size() >= 10000) {
                                throw unavailable();
                            }
                            String name = r.getString(1);
                            String key = r.getString(9);
                            // Three states: YES gives true, NO gives false, and any other value
                            // gives null.
                            Boolean nullable = "YES".equals(r.getString(8)) ? true
                                    : "NO".equals(r.getString(8)) ? false : null;
                            if ("PRI".equals(key)) {
                                primary.add(name);
                            }
                            // The data type is upper-cased with Locale.ROOT; column_type is kept
                            // as read. Length, precision and scale go through integer(). The label
                            // is PRIMARY_KEY for PRI columns, otherwise NOT_NULL when nullable is
                            // false, otherwise null.
                            fields.add(new Field(name, r.getString(2).toUpperCase(Locale.ROOT), r.getString(3), r.getInt(
                                    4), integer(r, 5), integer(r, 6), integer(r, 7), nullable,
                                    "PRI".equals(key) ? "PRIMARY_KEY" : Boolean.FALSE.equals(nullable) ? "NOT_NULL"
                                            : null,
                                    r.getString(10), r.getString(11)));
                        }
                    }
                }
                // A table with no matching columns fails.
                if (fields.isEmpty()) {
                    throw unavailable();
                }
                List<Constraint> constraints = new ArrayList<>();
                // The primary key lists its columns in table column order, because the column
                // query is sorted by ordinal_position.
                if (!primary.isEmpty()) {
                    constraints.add(new Constraint("PRIMARY_KEY", List.copyOf(primary), null, List.of()));
                }
                List<String> partitions = List.of();
                // Only MySQL and MariaDB get unique and foreign-key constraints and partition
                // columns; Doris gets the primary key only and an empty partition list.
                if (Set.of("MYSQL", "MARIADB").contains(source.type())) {
                    constraints.addAll(mysqlConstraints(c, source.databaseName(), query.table()));
                    partitions = mysqlPartitions(c, source.databaseName(), query.table(), fields);
                }
                return new TableStructure(table, List.copyOf(fields), List.copyOf(constraints), partitions, null, true,
                        LocalDateTime.now(ZoneOffset.UTC));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw unavailable();
        } catch (Exception e) {
            throw unavailable();
        }
    }

    /**
     * Groups key_column_usage rows joined to table_constraints, limited to UNIQUE and FOREIGN KEY,
     * by constraint name, type and referred table. Groups keep the query's order, sorted by name
     * and then column position. Spaces in the type become underscores, so "FOREIGN KEY" becomes
     * "FOREIGN_KEY". The referred table is "schema.table" when a referenced table is present and
     * null otherwise.
     */
    private static List<Constraint> mysqlConstraints(Connection c, String database, String table) throws SQLException {
        record Key(String name, String type, String referred) {
        }
        Map<Key, List<String>> columns = new LinkedHashMap<>();
        Map<Key, List<String>> references = new LinkedHashMap<>();
        try (var s = c.prepareStatement(
                "SELECT k.constraint_name,t.constraint_type,k.column_name,k.referenced_table_schema,k.referenced_table_name,k.referenced_column_name,k.table_schema,k.table_name FROM information_schema.key_column_usage k JOIN information_schema.table_constraints t ON t.constraint_schema=k.constraint_schema AND t.table_name=k.table_name AND t.constraint_name=k.constraint_name WHERE k.table_schema=? AND k.table_name=? AND t.constraint_type IN ('UNIQUE','FOREIGN KEY') ORDER BY k.constraint_name,k.ordinal_position")) {
            s.setString(1, database);
            s.setString(2, table);
            s.setQueryTimeout(8);
            try (var r = s.executeQuery()) {
                while (r.next()) {
                    if (!database.equals(r.getString(7)) || !table.equals(r.getString(8))) {
                        continue;
                    }
                    // Caps the number of distinct constraints: once more than 10,000 groups exist,
                    // the next matching row fails.
                    if (columns.size() > 10000) {
                        throw unavailable();
                    }
                    Key key = new Key(r.getString(1), r.getString(2).replace(' ', '_'),
                            r.getString(5) == null ? null : r.getString(4) + "." + r.getString(5));
                    columns.computeIfAbsent(key, k -> new ArrayList<>()).add(r.getString(3));
                    // Only rows with a referenced column add to references, so unique constraints
                    // end up with an empty list below.
                    if (r.getString(6) != null) {
                        references.computeIfAbsent(key, k -> new ArrayList<>()).add(r.getString(6));
                    }
                }
            }
        }
        return columns.entrySet().stream()
                .map(e -> new Constraint(e.getKey().type(), List.copyOf(e.getValue()), e.getKey().referred(),
                        List.copyOf(references.getOrDefault(e.getKey(), List.of()))))
                .toList();
    }

    /**
     * Collects the table columns named in its partition and subpartition expressions, with
     * duplicates removed in first-seen order.
     */
    private static List<String> mysqlPartitions(Connection c, String database, String table,
            List<Field> fields) throws SQLException {
        Set<String> result = new LinkedHashSet<>();
        try (var s = c.prepareStatement(
                "SELECT DISTINCT partition_expression,subpartition_expression,table_schema,table_name FROM information_schema.partitions WHERE table_schema=? AND table_name=? AND partition_name IS NOT NULL")) {
            s.setString(1, database);
            s.setString(2, table);
            s.setQueryTimeout(8);
            try (var r = s.executeQuery()) {
                while (r.next()) {
                    if (!database.equals(r.getString(3)) || !table.equals(r.getString(4))) {
                        continue;
                    }
                    for (int i = 1; i <= 2; i++) {
                        String expression = r.getString(i);
                        if (expression == null) {
                            continue;
                        }
                        // keep only expression tokens that name a column of the table
                        for (String token : expression.split("[^A-Za-z0-9_$]+")) {
                            if (fields.stream().anyMatch(f -> f.name().equals(token))) {
                                result.add(token);
                            }
                        }
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Reads column pages 1 to 100 and checks that every page reports the same total and holds only
     * Column rows. It returns once the collected count equals a non-zero total: a total of 250
     * returns on page 3 after 100, 100 and 50 rows. A total of 0 fails on the first empty page, an
     * overshoot fails, and running through all 100 pages fails. The table is always "Regular" with
     * no constraints or partitions.
     */
    private TableStructure hiveStructure(DataSourceView source, DataSourceAccessScope scope, TableQuery query) throws Exception {
        List<Field> fields = new ArrayList<>();
        int total = -1;
        for (int page = 1; page <= 100; page++) {
            Object result = hive.readObjects(source, scope,
                    new DataSourceObjectRequest("METADATA_COLUMN", source.databaseName(), null,
                            query.table(), null, page, 100, 100));
            if (!(result instanceof DataSourceObjects.Page<?> batch)) {
                throw unavailable();
            }
            if (total != -1 && total != batch.total()) {
                throw unavailable();
            }
            total = batch.total();
            for (Object item : batch.rows()) {
                if (!(item instanceof DataSourceObjects.Column c)) {
                    throw unavailable();
                }
                // The column's precision is passed into two fields, once where the JDBC path
                // passes character_maximum_length and once as precision.
                fields.add(new Field(c.name(), c.type(), c.nativeType(), c.ordinal(), c.precision(), c.precision(),
                        c.scale(), c.nullable(), Boolean.FALSE.equals(c.nullable()) ? "NOT_NULL" : null,
                        c.comment(), null));
            }
            if (fields.size() == total && !fields.isEmpty()) {
                return new TableStructure(new Table(source.databaseName(), query.table(), "Regular", null),
                        List.copyOf(fields), List.of(), List.of(), null, true, LocalDateTime.now(ZoneOffset.UTC));
            }
            if (batch.rows().isEmpty() || fields.size() > total) {
                throw unavailable();
            }
        }
        throw unavailable();
    }

    /**
     * Returns null for SQL NULL, negative values, and values above Integer.MAX_VALUE. For example,
     * 4294967295, a common LONGTEXT length, becomes null.
     */
    private static Integer integer(ResultSet r, int position) throws SQLException {
        long n = r.getLong(position);
        return r.wasNull() || n > Integer.MAX_VALUE || n < 0 ? null : (int) n;
    }

    /**
     * Builds a new exception on each call, always with the same single code.
     */
    private static IllegalStateException unavailable() {
        return new IllegalStateException("METADATA_SCAN_UNAVAILABLE");
    }
}
