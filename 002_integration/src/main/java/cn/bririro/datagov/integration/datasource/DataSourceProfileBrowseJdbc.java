/*
 * Reads one page of catalog, schema or table and view objects for a data source over JDBC,
 * keyset-paged by a cursor that encodes the last object already returned. `read` checks the
 * requested catalog and schema against the source's database. It then emits the single catalog
 * row, or lists Hive tables through `DatabaseMetaData`, or queries the dialect's system views with
 * a lower-cased keyword filter. Every candidate passes through `addTable` into a `PageWindow`,
 * which keeps the smallest objects after the cursor in `ORDER` and enforces an 8-second deadline
 * and thread interruption. `key` and `parse` convert an object to and from the cursor text.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

final class DataSourceProfileBrowseJdbc {
    /**
     * Orders by catalog, schema (nulls first, for flat sources), name and kind. `TreeSet` uses
     * this order for equality too, so at SCHEMA level each schema is kept once even though every
     * table in it adds it again.
     */
    private static final Comparator<DataSourceProfileBrowseService.SourceObject> ORDER =
            Comparator.comparing(DataSourceProfileBrowseService.SourceObject::catalog)
                    .thenComparing(DataSourceProfileBrowseService.SourceObject::schema,
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(DataSourceProfileBrowseService.SourceObject::name)
                    .thenComparing(DataSourceProfileBrowseService.SourceObject::kind);

    private DataSourceProfileBrowseJdbc() {
    }

    static List<DataSourceProfileBrowseService.SourceObject> read(Connection c, DataSourceView source,
            DataSourceProfileBrowseService.ObjectQuery q, String cursor) throws SQLException {
        String database = source.databaseName();
        if (q.catalog() != null && !database.equals(q.catalog()))
            throw DataSourceProfileBrowsePolicy.invalid();
        // These types have no schema level, so a schema argument is invalid and rows are stored
        // with a null schema.
        boolean flat = Set.of("MYSQL", "MARIADB", "DORIS", "HIVE").contains(source.type());
        if (flat && q.schema() != null) throw DataSourceProfileBrowsePolicy.invalid();
        // The connection's current catalog must be the configured database, otherwise the read
        // fails.
        if (Set.of("MYSQL", "MARIADB", "DORIS", "POSTGRESQL", "SQLSERVER").contains(source.type())
                && !database.equals(c.getCatalog())) throw new SQLException("PROFILE_CATALOG_MISMATCH");
        PageWindow page = new PageWindow(q, cursor);
        // CATALOG level yields only the database itself, still subject to the keyword and cursor
        // filters in `add`.
        if ("CATALOG".equals(q.level())) {
            page.add(new DataSourceProfileBrowseService.SourceObject(database, null, database, "CATALOG"));
        } else if ("HIVE".equals(source.type())) {
            DatabaseMetaData meta = c.getMetaData();
            String escape = meta.getSearchStringEscape();
            if (escape == null || escape.isEmpty()) {
                throw new SQLException("PROFILE_METADATA_ESCAPE_UNAVAILABLE");
            }
            // Escapes LIKE wildcards so the schema pattern matches the database name literally.
            // The escape is doubled first so that the escapes inserted afterwards are not escaped
            // again: with escape \, a_b becomes a\_b. The exact TABLE_SCHEM test below drops
            // anything the driver matched more loosely.
            String escapedDatabase = database.replace(escape, escape + escape)
                    .replace("_", escape + "_").replace("%", escape + "%");
            try (ResultSet rs = meta.getTables(null, escapedDatabase, "%", new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    page.checkTime();
                    if (!database.equals(rs.getString("TABLE_SCHEM"))) {
                        continue;
                    }
                    addTable(page, q, database, null, rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
                }
            }
        } else {
            String base = switch (source.type()) {
                case "MYSQL", "MARIADB", "DORIS" -> "SELECT table_schema,table_name,table_type FROM information_schema.tables "
                        + "WHERE table_schema=? AND table_type IN ('BASE TABLE','VIEW')";
                case "POSTGRESQL", "SQLSERVER" -> "SELECT table_schema,table_name,table_type FROM information_schema.tables "
                        + "WHERE table_catalog=? AND table_type IN ('BASE TABLE','VIEW')";
                case "ORACLE", "DAMENG" -> "SELECT OWNER,TABLE_NAME,'TABLE' FROM ALL_TABLES UNION ALL "
                        + "SELECT OWNER,VIEW_NAME,'VIEW' FROM ALL_VIEWS";
                default -> throw new SQLException("PROFILE_METADATA_TYPE_UNAVAILABLE");
            };
            boolean oracle = Set.of("ORACLE", "DAMENG").contains(source.type());
            // Oracle-style columns are aliased inside a derived table so the keyword and owner
            // filters appended below can name them in WHERE.
            String sql = oracle
                    ? "SELECT profile_owner,profile_name,profile_kind FROM ("
                    + "SELECT OWNER profile_owner,TABLE_NAME profile_name,'TABLE' profile_kind FROM ALL_TABLES "
                    + "UNION ALL SELECT OWNER,VIEW_NAME,'VIEW' FROM ALL_VIEWS) profile_tables WHERE 1=1"
                    : base;
            String target = oracle ? "profile_name" : "table_name";
            String owner = oracle ? "profile_owner" : "table_schema";
            // At SCHEMA level the keyword is matched against the owner column; at other levels it
            // is matched against the table name.
            String matchTarget = "SCHEMA".equals(q.level()) ? owner : target;
            String needle = DataSourceProfileBrowsePolicy.keyword(q.keyword()).toLowerCase(Locale.ROOT);
            sql += switch (source.type()) {
                case "MYSQL", "MARIADB", "DORIS" -> " AND LOCATE(?,LOWER(" + matchTarget + "))>0";
                case "POSTGRESQL" -> " AND POSITION(? IN LOWER(" + matchTarget + "))>0";
                case "SQLSERVER" -> " AND CHARINDEX(?,LOWER(" + matchTarget + "))>0";
                // For Oracle and Dameng the needle is bound twice. An empty needle binds null, so
                // `? IS NULL` lets every row through.
                default -> " AND (? IS NULL OR INSTR(LOWER(" + matchTarget + "),?)>0)";
            };
            if (q.schema() != null) sql += " AND " + owner + "=?";
            // MySQL 系以 Integer.MIN_VALUE 作为 fetch size 流式读取；
            // PostgreSQL 的 fetch size 要求连接不在自动提交模式，须在执行查询前关闭。
            if ("POSTGRESQL".equals(source.type())) c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(sql,
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                // The 8-second query timeout is the same as `PageWindow`'s deadline.
                ps.setQueryTimeout(8);
                ps.setFetchSize(Set.of("MYSQL", "MARIADB", "DORIS").contains(source.type())
                        ? Integer.MIN_VALUE : 100);
                // Parameters are bound in placeholder order: database (non-Oracle only), then the
                // needle once or twice, then the schema.
                int index = 1;
                if (!oracle) ps.setString(index++, database);
                if (oracle) {
                    ps.setString(index++, needle.isEmpty() ? null : needle);
                    ps.setString(index++, needle.isEmpty() ? null : needle);
                } else {
                    ps.setString(index++, needle);
                }
                if (q.schema() != null) ps.setString(index, q.schema());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        page.checkTime();
                        String sysSchema = rs.getString(1);
                        // Flat sources drop rows from other schemas and store a null schema.
                        if (flat && !database.equals(sysSchema)) continue;
                        addTable(page, q, database, flat ? null : sysSchema, rs.getString(2), rs.getString(3));
                    }
                }
            }
        }
        page.checkTime();
        return List.copyOf(page.rows);
    }

    private static void addTable(PageWindow page, DataSourceProfileBrowseService.ObjectQuery q,
            String catalog, String schema, String name, String rawKind) {
        // A null name is rejected explicitly, since `parse` shows `name` being given a possibly
        // null schema.
        if (schema != null) DataSourceProfileBrowsePolicy.name(schema);
        DataSourceProfileBrowsePolicy.name(name);
        if (name == null) throw DataSourceProfileBrowsePolicy.invalid();
        // Kinds other than table or view are skipped without error.
        String kind = switch (rawKind == null ? "" : rawKind) {
            case "TABLE", "BASE TABLE" -> "TABLE";
            case "VIEW" -> "VIEW";
            default -> null;
        };
        if (kind == null) return;
        // SCHEMA level emits schema rows whose name is the schema, so flat sources with a null
        // schema produce none.
        if ("SCHEMA".equals(q.level())) {
            if (schema != null) page.add(new DataSourceProfileBrowseService.SourceObject(catalog, schema, schema, "SCHEMA"));
        } else if (q.schema() == null || q.schema().equals(schema)) {
            page.add(new DataSourceProfileBrowseService.SourceObject(catalog, schema, name, kind));
        }
    }

    /**
     * Writes catalog, a schema-present flag, the schema, the name and the kind with `writeUTF`,
     * then encodes them as URL-safe Base64 without padding. A string too long for `writeUTF`
     * raises an IOException and becomes invalid.
     */
    static String key(DataSourceProfileBrowseService.SourceObject value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(bytes)) {
                data.writeUTF(value.catalog());
                data.writeBoolean(value.schema() != null);
                if (value.schema() != null) data.writeUTF(value.schema());
                data.writeUTF(value.name());
                data.writeUTF(value.kind());
            }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw DataSourceProfileBrowsePolicy.invalid();
        }
    }

    /**
     * Reverses `key`. Bad Base64, truncated input, leftover bytes or an unknown kind all become
     * invalid.
     */
    private static DataSourceProfileBrowseService.SourceObject parse(String source) {
        if (source == null) return null;
        try (var data = new DataInputStream(new ByteArrayInputStream(
                Base64.getUrlDecoder().decode(source)))) {
            var value = new DataSourceProfileBrowseService.SourceObject(data.readUTF(),
                    data.readBoolean() ? data.readUTF() : null, data.readUTF(), data.readUTF());
            DataSourceProfileBrowsePolicy.name(value.catalog());
            DataSourceProfileBrowsePolicy.name(value.schema());
            DataSourceProfileBrowsePolicy.name(value.name());
            if (data.available() != 0 || !Set.of("CATALOG", "SCHEMA", "TABLE", "VIEW").contains(value.kind())) {
                throw DataSourceProfileBrowsePolicy.invalid();
            }
            return value;
        } catch (IOException | IllegalArgumentException e) {
            throw DataSourceProfileBrowsePolicy.invalid();
        }
    }

    /**
     * Keeps the first capacity objects strictly after the cursor, in any arrival order. Example:
     * pageSize 2 with rows a<b<c<d keeps a, b and c; the caller returns a and b, and the next
     * call, starting after b, keeps c and d.
     */
    private static final class PageWindow {
        private final TreeSet<DataSourceProfileBrowseService.SourceObject> rows = new TreeSet<>(ORDER);
        private final DataSourceProfileBrowseService.SourceObject after;
        private final String keyword;
        private final int capacity;
        /**
         * The deadline is fixed when the window is built, so it covers the whole read, not each
         * row.
         */
        private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);

        PageWindow(DataSourceProfileBrowseService.ObjectQuery query, String cursor) {
            after = parse(cursor); keyword = DataSourceProfileBrowsePolicy.keyword(query.keyword())
                    .toLowerCase(Locale.ROOT); capacity = query.pageSize() + 1;
        }
        void add(DataSourceProfileBrowseService.SourceObject value) {
            checkTime();
            // The keyword is checked on the name in Java as well, which also covers the Hive and
            // CATALOG paths that have no SQL filter.
            if ((after != null && ORDER.compare(value, after) <= 0)
                    || !value.name().toLowerCase(Locale.ROOT).contains(keyword)) return;
            // `pollLast` drops the largest object, so the set holds the smallest capacity entries
            // seen.
            rows.add(value); if (rows.size() > capacity) rows.pollLast();
        }
        void checkTime() {
            // A cancel or shutdown interrupt, or a passed deadline, throws a validation error,
            // which the Dubbo service reports as INVALID. `isInterrupted` leaves the interrupt
            // flag set.
            if (!Thread.currentThread().isInterrupted() && System.nanoTime() <= deadline) return;
            throw DataSourceOperationException.validation("目录读取超时，请缩小范围后重试");
        }
    }
}
