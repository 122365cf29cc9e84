/*
 * Reads database structure over JDBC for several source types and returns bounded, paged listings
 * of catalogs, schemas, tables and columns, plus a masked row preview of one table. The public
 * entry points browse and preview first prove that the requested catalog, schema and table exist
 * through catalogs, schemas and tables or searchTables, then read columns through fields, which
 * refines MySQL columns from information_schema. Each metadata scan is capped through guard
 * against MAX_SCAN or MAX_COLUMNS, which also checks thread interruption, and responses pass
 * through bounded so their JSON size stays under MAX_BYTES. Unexpected metadata shapes throw the
 * same mismatch validation error instead of returning partial data.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility with a private constructor; no field holds per-call state, so calls share
 * only the logger and the constant sets and pattern.
 */
public final class DataSourceObjectJdbc {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceObjectJdbc.class);
    /**
     * Byte ceiling for a serialized response; bounded subtracts 4,096 from it, so the JSON of
     * R.ok(response) may be at most 1,044,480 UTF-8 bytes.
     */
    public static final int MAX_BYTES = 1_048_576;
    /**
     * Upper bound on metadata rows read in one scan; guard throws directoryLimit once a counter
     * passes it, so the 2,001st row fails the call. The SQL LIMIT 2001 used in collectionTables
     * and searchTables is one past this value so that an overflow can be detected.
     */
    public static final int MAX_SCAN = 2_000;
    /**
     * Most columns accepted for one table; the MySQL information_schema queries read LIMIT 129,
     * one past this value, so a 129th matching row triggers directoryLimit.
     */
    public static final int MAX_COLUMNS = 128;
    public static final int MAX_CELL = 256;
    /**
     * Longest kept comment in code points; safeComment cuts longer text to 511 code points plus an
     * ellipsis, 512 in total.
     */
    public static final int MAX_COMMENT = 512;
    /**
     * JDBC types treated as numeric, boolean or temporal scalars; comparable uses them, together
     * with four character types, to choose the ORDER BY columns of a preview, and
     * resultTypeCompatible consults them for Doris.
     */
    private static final Set<Integer> SCALARS = Set.of(Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC, Types.FLOAT, Types.REAL, Types.DOUBLE, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE);
    /**
     * Types whose values a preview may show; a column of any other type, such as a binary or LOB
     * type, is masked and projected as NULL.
     */
    private static final Set<Integer> PREVIEWABLE = Set.of(Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC, Types.FLOAT, Types.REAL, Types.DOUBLE, Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE);
    /**
     * Because of the leading and trailing .*, a column name containing any of these fragments
     * anywhere, in any case, is masked in preview whatever its type.
     */
    private static final Pattern SENSITIVE = Pattern.compile(".*(password|passwd|pwd|secret|token|credential|private[_-]?key|api[_-]?key|access[_-]?key|email|phone|mobile|address|ssn|identity|idcard|bank[_-]?(account|card)|salary|birth|姓名|证件|身份|电话|密码|密钥).*", Pattern.CASE_INSENSITIVE);

    private DataSourceObjectJdbc() {
    }

    /**
     * Pairs the column view handed to callers with the raw JDBC type code from metadata, which
     * preview needs as an int to pick sort columns and to compare against result-set types.
     */
    record Field(DataSourceObjects.Column view, int jdbcType) {
    }

    /**
     * Pages MySQL base tables and views of one catalog straight from information_schema, with an
     * optional keyword filter. A COUNT over a subquery limited to 2001 rows gives the total, and a
     * total above MAX_SCAN fails the call before any page is read. The page query then reuses the
     * same filter text and parameter binding.
     */
    public static DataSourceObjects.Page<DataSourceObjects.ObjectEntry> collectionTables(Connection connection, String database, DataSourceObjectRequest request) throws SQLException {
        // This path only serves a catalog-level table list, so a request that names a schema or a
        // table is rejected.
        if (!"TABLE".equals(request.level()) || request.schema() != null || request.table() != null) throw mismatch();
        requireCatalog(catalogs(connection, database), request.catalog());
        // For MySQL, schemas yields an entry with a null schema only when the driver reports no
        // schema support; otherwise every entry has a non-null schema, so this check with the
        // request's null schema passes only in the first case.
        requireSchema(schemas(connection.getMetaData(), "MYSQL", request.catalog()), request.schema());
        // The placeholders are the catalog, the catalog again, and the keyword only when one is
        // present; bindCollectionFilter binds them in that order and returns the next free index,
        // where the caller binds LIMIT and OFFSET.
        String filter = " FROM information_schema.tables WHERE table_schema=? "
                + "AND BINARY table_schema=BINARY ? AND table_type IN ('BASE TABLE','VIEW')"
                + (request.keyword() == null ? "" : " AND LOCATE(BINARY ?, BINARY LOWER(table_name))>0");
        int total;
        // Counting over a subquery limited to 2001 rows keeps the count work bounded; a count of
        // 2001 means more than MAX_SCAN rows exist, and guard rejects it.
        try (var statement = connection.prepareStatement("SELECT COUNT(*) FROM (SELECT table_name" + filter
                + " LIMIT 2001) scoped_tables")) {
            bindCollectionFilter(statement, request);
            statement.setMaxRows(1);
            try (var rows = statement.executeQuery()) {
                // A COUNT query always returns one row, so a missing row is treated as a
                // structural mismatch.
                if (!rows.next()) throw mismatch();
                total = rows.getInt(1);
                if (total < 0) throw mismatch();
                guard(total, MAX_SCAN);
            }
        }
        // The offset is computed in int; pageNum 3 with pageSize 20 gives 40. An offset at or past
        // the total returns an empty page that still carries the total, without a second query.
        int offset = (request.pageNum() - 1) * request.pageSize();
        if (offset >= total) {
            return bounded(new DataSourceObjects.Page<>(List.of(), total, request.pageNum(),
                    request.pageSize()));
        }
        List<DataSourceObjects.ObjectEntry> rows = new ArrayList<>();
        try (var statement = connection.prepareStatement("SELECT table_name, table_type, table_schema"
                + filter + " ORDER BY BINARY table_name LIMIT ? OFFSET ?")) {
            int parameter = bindCollectionFilter(statement, request);
            statement.setInt(parameter++, request.pageSize());
            statement.setInt(parameter, offset);
            statement.setMaxRows(request.pageSize());
            statement.setFetchSize(request.pageSize());
            try (var resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Fails if the server returns more rows than the page size despite LIMIT and
                    // setMaxRows, and checks interruption per row.
                    guard(rows.size() + 1, request.pageSize());
                    // Each row must belong to the requested catalog exactly; a row from another
                    // schema aborts the call rather than being skipped.
                    if (!Objects.equals(resultSet.getString("table_schema"), request.catalog())) throw mismatch();
                    String name = identifier(resultSet.getString("table_name"));
                    String kind = resultSet.getString("table_type");
                    if (!Set.of("BASE TABLE", "VIEW").contains(kind)) throw mismatch();
                    // Entries carry a null schema and map BASE TABLE to TABLE; no table comment is
                    // read on this path.
                    rows.add(new DataSourceObjects.ObjectEntry(request.catalog(), null, name,
                            "VIEW".equals(kind) ? "VIEW" : "TABLE"));
                }
            }
        }
        return bounded(new DataSourceObjects.Page<>(rows, total, request.pageNum(), request.pageSize()));
    }

    /**
     * Used by browse for MySQL at TABLE level. It works like collectionTables, but its COUNT has
     * no 2001 cap, so a large total is allowed because only one page is fetched. The offset is
     * computed in long, and each base table also carries a sanitized comment and the comment's
     * source authority.
     */
    static DataSourceObjects.Page<DataSourceObjects.ObjectEntry> mysqlBrowseTables(Connection connection,
                                                                                   DataSourceObjectRequest request) throws SQLException {
        String filter = " FROM information_schema.tables WHERE table_schema=? "
                + "AND BINARY table_schema=BINARY ? AND table_type IN ('BASE TABLE','VIEW')"
                + (request.keyword() == null ? "" : " AND LOCATE(BINARY ?, BINARY LOWER(table_name))>0");
        int total;
        try (var statement = connection.prepareStatement("SELECT COUNT(*)" + filter)) {
            bindCollectionFilter(statement, request);
            // Max rows of 2 lets the rows.next() call below detect an unexpected second count row.
            statement.setMaxRows(2);
            try (var rows = statement.executeQuery()) {
                if (!rows.next()) throw mismatch();
                long count = rows.getLong(1);
                // Avoid INT conversion: hostile COUNT cannot create a negative page offset.
                if (rows.wasNull() || count < 0 || count > Integer.MAX_VALUE || rows.next()) throw mismatch();
                total = (int) count;
            }
        }
        // Subtracting 1L widens before the multiplication, so pageNum 2,000,000 with pageSize
        // 2,000 gives 3,999,998,000 instead of a wrapped int, and that offset is past any int
        // total.
        long offset = (request.pageNum() - 1L) * request.pageSize();
        if (offset >= total) {
            return bounded(new DataSourceObjects.Page<>(List.of(), total, request.pageNum(),
                    request.pageSize()));
        }
        List<DataSourceObjects.ObjectEntry> rows = new ArrayList<>();
        // Ordering by the binary name and then the binary type gives one fixed order across page
        // requests, even for names that differ only in case.
        try (var statement = connection.prepareStatement("SELECT table_name, table_type, table_schema, "
                + "table_comment" + filter + " ORDER BY BINARY table_name, BINARY table_type "
                + "LIMIT ? OFFSET ?")) {
            int parameter = bindCollectionFilter(statement, request);
            statement.setInt(parameter++, request.pageSize());
            statement.setLong(parameter, offset);
            statement.setMaxRows(request.pageSize());
            statement.setFetchSize(request.pageSize());
            try (var resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    guard(rows.size() + 1, request.pageSize());
                    if (!Objects.equals(resultSet.getString("table_schema"), request.catalog())) throw mismatch();
                    String name = identifier(resultSet.getString("table_name"));
                    String kind = resultSet.getString("table_type");
                    if (!Set.of("BASE TABLE", "VIEW").contains(kind)) throw mismatch();
                    // Views get no raw comment and an unknown authority. For base tables the raw
                    // text goes to fromSource unchanged, while the displayed comment is
                    // safeComment of it, which is null for blank text.
                    String raw = "BASE TABLE".equals(kind) ? resultSet.getString("table_comment") : null;
                    DataSourceObjects.SourceTableComment authority = "BASE TABLE".equals(kind)
                            ? DataSourceObjects.SourceTableComment.fromSource(raw)
                            : DataSourceObjects.SourceTableComment.unknown();
                    // Unlike collectionTables, the entry keeps request.schema() and adds the
                    // cleaned comment and its authority.
                    rows.add(new DataSourceObjects.ObjectEntry(request.catalog(), request.schema(), name,
                            "VIEW".equals(kind) ? "VIEW" : "TABLE", safeComment(raw), authority));
                }
            }
        }
        return bounded(new DataSourceObjects.Page<>(rows, total, request.pageNum(), request.pageSize()));
    }

    /**
     * Binds the filter shared by both MySQL table listings and sets a 5-second timeout; it returns
     * 3 without a keyword and 4 with one, the index for the caller's LIMIT parameter.
     */
    private static int bindCollectionFilter(PreparedStatement statement,
                                            DataSourceObjectRequest request) throws SQLException {
        statement.setQueryTimeout(5);
        statement.setString(1, request.catalog());
        // Force binary collation independently of MySQL session collation.
        statement.setString(2, request.catalog());
        if (request.keyword() == null) return 3;
        // Lowering with Locale.ROOT pairs with LOWER(table_name) on the SQL side, so the keyword
        // match ignores case while the comparison itself stays binary.
        statement.setString(3, request.keyword().toLowerCase(Locale.ROOT));
        return 4;
    }

    /**
     * Lists every table and view in every schema of one catalog for Oracle, Dameng and KingbaseES
     * by walking schemas and then tables through JDBC metadata. Rows from all schemas count toward
     * a single MAX_SCAN limit, and the combined list is deduplicated and sorted before page
     * applies the keyword and the slice.
     */
    static DataSourceObjects.Page<DataSourceObjects.ObjectEntry> schemaCollectionTables(Connection connection, String type, String database, DataSourceObjectRequest request) throws SQLException {
        if (!Set.of("ORACLE", "DAMENG", "KINGBASE").contains(type) || !"TABLE".equals(request.level())
                || request.schema() != null || request.table() != null) throw mismatch();
        requireCatalog(catalogs(connection, database), request.catalog());
        List<DataSourceObjects.ObjectEntry> rows = new ArrayList<>();
        DatabaseMetaData metadata = connection.getMetaData();
        for (DataSourceObjects.ObjectEntry schema : schemas(metadata, type, request.catalog())) {
            // Checked once per schema as well, because a schema with no tables never reaches
            // guard.
            checkInterrupted();
            for (DataSourceObjects.ObjectEntry table : tables(metadata, type, request.catalog(), schema.schema())) {
                guard(rows.size() + 1, MAX_SCAN);
                rows.add(table);
            }
        }
        return bounded(page(distinctSorted(rows), request, DataSourceObjects.ObjectEntry::name));
    }

    /**
     * Resolves one browse level: CATALOG, SCHEMA, TABLE, or otherwise the columns of one table.
     * Each deeper level first proves the enclosing names exist, so a column request for table t in
     * schema s fails with mismatch unless the catalog, s and exactly one t are found. The result
     * is a Page of ObjectEntry, or at column level a Page of Column that also carries the table
     * entry.
     */
    public static Object browse(Connection connection, String type, String database, DataSourceObjectRequest request) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Doris sessions are rejected unless their current catalog is internal; preview also
        // qualifies Doris names with internal.
        if ("DORIS".equals(type)) requireInternalDoris(connection);
        List<DataSourceObjects.ObjectEntry> catalogs = catalogs(connection, database);
        if ("CATALOG".equals(request.level())) return page(catalogs, request, DataSourceObjects.ObjectEntry::name);
        requireCatalog(catalogs, request.catalog());
        // SQL Server at TABLE level with no schema lists the tables of all schemas at once, so
        // schema validation is skipped on this branch.
        if ("SQLSERVER".equals(type) && "TABLE".equals(request.level()) && request.schema() == null) {
            return page(sqlServerTables(metadata, request.catalog()), request, DataSourceObjects.ObjectEntry::name);
        }
        List<DataSourceObjects.ObjectEntry> schemas = schemas(metadata, type, request.catalog());
        if ("SCHEMA".equals(request.level())) return page(schemas, request, DataSourceObjects.ObjectEntry::name);
        requireSchema(schemas, request.schema());
        // The MySQL table level goes to the paged SQL path, which filters by keyword in SQL and
        // therefore does not use page.
        if ("MYSQL".equals(type) && "TABLE".equals(request.level())) return mysqlBrowseTables(connection, request);
        // At COLUMN level MySQL and PostgreSQL fetch the one table by exact name; with a keyword
        // they search, and in the other cases JDBC metadata lists every table. At TABLE level page
        // applies the keyword filter again, which keeps rows that are already matched.
        List<DataSourceObjects.ObjectEntry> tables = searchTables(connection, type, request);
        if ("TABLE".equals(request.level())) return page(tables, request, DataSourceObjects.ObjectEntry::name);
        // Exactly one entry must carry the requested name; zero or two entries both fail, which
        // also makes the findFirst below succeed.
        requireTable(tables, request.table());
        List<DataSourceObjects.Column> columns = fields(connection, type, request).stream().map(Field::view).toList();
        DataSourceObjects.ObjectEntry table = tables.stream().filter(row -> row.name().equals(request.table())).findFirst().orElseThrow();
        // For SQL Server, Oracle, Dameng and KingbaseES the table comment is read with a separate
        // query and replaces the entry's comment; those readers return an unknown comment instead
        // of failing.
        if ("SQLSERVER".equals(type)) {
            DataSourceObjects.SourceTableComment comment = sqlServerTableComment(connection, request);
            table = new DataSourceObjects.ObjectEntry(table.catalog(), table.schema(), table.name(), table.kind(),
                    safeComment(comment.value()), comment);
        }
        if (Set.of("ORACLE", "DAMENG").contains(type)) {
            DataSourceObjects.SourceTableComment comment = oracleTableComment(connection, request);
            table = new DataSourceObjects.ObjectEntry(table.catalog(), table.schema(), table.name(), table.kind(),
                    safeComment(comment.value()), comment);
        }
        if ("KINGBASE".equals(type)) {
            DataSourceObjects.SourceTableComment comment = kingbaseTableComment(connection, request);
            table = new DataSourceObjects.ObjectEntry(table.catalog(), table.schema(), table.name(), table.kind(),
                    safeComment(comment.value()), comment);
        }
        // Columns are filtered by keyword on the column name and sliced like any other listing,
        // then rebuilt with the table entry attached as the page's fifth argument.
        DataSourceObjects.Page<DataSourceObjects.Column> result = page(columns, request, DataSourceObjects.Column::name);
        return new DataSourceObjects.Page<>(result.rows(), result.total(), result.pageNum(), result.pageSize(), table);
    }

    /**
     * Returns one page of rows from a table, with masked columns hidden. It validates the catalog,
     * schema and table, reads the column list, builds a quoted SELECT ordered by every comparable
     * column, and reads pageSize + 1 rows after skipping the offset; the extra row only decides
     * hasNext. The result set's labels and types must line up with the column list, column by
     * column, or the preview fails.
     */
    public static DataSourceObjects.Preview preview(Connection connection, String type, String database, DataSourceObjectRequest request) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        if ("DORIS".equals(type)) requireInternalDoris(connection);
        requireCatalog(catalogs(connection, database), request.catalog());
        requireSchema(schemas(metadata, type, request.catalog()), request.schema());
        // MySQL confirms the table through an exact information_schema lookup, using a
        // COLUMN-level copy of the request; the other types list the schema's tables through
        // metadata.
        requireTable("MYSQL".equals(type)
                ? searchTables(connection, type, new DataSourceObjectRequest("COLUMN", request.catalog(), request.schema(), request.table(), null, 1, 1, 1))
                : tables(metadata, type, request.catalog(), request.schema()), request.table());
        List<Field> fields = fields(connection, type, request);
        String quote = metadata.getIdentifierQuoteString();
        // Only a double quote or a backtick is accepted as the identifier quote, because quoted
        // escapes a name by doubling that character.
        if (quote == null || (!quote.equals("\"") && !quote.equals("`"))) throw previewMismatch("IDENTIFIER_QUOTE");
        // Doris names are internal, then the request catalog as the database, then the table;
        // MySQL uses catalog.table; every other type uses schema.table.
        String target = "DORIS".equals(type)
                ? quoted("internal", quote) + "." + quoted(request.catalog(), quote) + "." + quoted(request.table(), quote)
                : "MYSQL".equals(type)
                ? quoted(request.catalog(), quote) + "." + quoted(request.table(), quote)
                : quoted(request.schema(), quote) + "." + quoted(request.table(), quote);
        // Every comparable column, masked ones included, joins the ORDER BY so that repeated page
        // reads see the same order as far as those columns tell rows apart; with no comparable
        // column the preview is unavailable.
        List<String> sort = fields.stream().filter(f -> comparable(f.jdbcType()))
                .map(f -> quoted(f.view().name(), quote)).toList();
        if (sort.isEmpty()) throw unavailable();
        // Masked columns are projected as NULL under their own name, so their values are not
        // selected while the result labels still line up with the field list.
        String projection = String.join(",", fields.stream()
                .map(f -> f.view().masked() ? "NULL AS " + quoted(f.view().name(), quote) : quoted(f.view().name(), quote)).toList());
        String sql = "SELECT " + projection + " FROM " + target + " ORDER BY " + String.join(",", sort);
        int pageSize = request.pageSize();
        // For pageNum 3 and pageSize 10 the offset is 20 and fetchSize is 11.
        int offset = (request.pageNum() - 1) * pageSize;
        int fetchSize = pageSize + 1;
        // Only Doris uses the LIMIT clause during preview.
        if ("DORIS".equals(type)) {
            // Doris receives LIMIT offset,fetchSize, which is LIMIT 20,11 in that example.
            sql = sql + " LIMIT " + offset + "," + fetchSize;
        }
        List<List<String>> rows = new ArrayList<>();
        List<DataSourceObjects.Column> columns = fields
                .stream().map(Field::view).toList();
        try (var statement = connection.prepareStatement(sql,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            statement.setQueryTimeout(5);
            // Other sources cap the rows at offset + fetchSize, 31 in the example, because their
            // skipped rows are still read through the cursor.
            statement.setMaxRows("DORIS".equals(type) ? fetchSize : offset + fetchSize);
            statement.setFetchSize(fetchSize);
            try (var resultSet = statement.executeQuery()) {
                ResultSetMetaData resultMetadata = resultSet.getMetaData();
                // The projection has one expression per field, so any other column count means the
                // statement did not run as built.
                if (resultMetadata.getColumnCount() != fields.size()) {
                    throw previewMismatch("RESULT_COLUMN_COUNT");
                }
                for (int column = 0; column < fields.size(); column++) {
                    Field field = fields.get(column);
                    // Bind projection and result metadata by the same label/type contract.
                    if (!field.view().name().equals(resultMetadata.getColumnLabel(column + 1))) {
                        throw previewMismatch("RESULT_COLUMN_LABEL");
                    }
                    // Masked columns skip the type check because they are projected as NULL, and
                    // the type reported for NULL need not match the column's type.
                    if (!field.view().masked() && !resultTypeCompatible(type, field.jdbcType(),
                            resultMetadata.getColumnType(column + 1))) {
                        if ("DORIS".equals(type)) { logResultTypeMismatch(LOG, column, field.jdbcType(), resultMetadata.getColumnType(column + 1)); }
                        throw previewMismatch("RESULT_JDBC_TYPE");
                    }
                }
                // Apply offset in the Java cursor except for native-LIMIT Doris preview.
                int skipped = 0;
                while (resultSet.next()) {
                    checkInterrupted();
                    if (!"DORIS".equals(type) && skipped < offset) {
                        skipped++;
                        continue;
                    }
                    // After fetchSize kept rows the loop stops, leaving any remaining rows unread.
                    if (rows.size() >= fetchSize) break;
                    List<String> row = new ArrayList<>();
                    for (int i = 0; i < fields.size(); i++) {
                        Field field = fields.get(i);
                        if (field.view().masked()) {
                            row.add("***");
                        } else {
                            String value = resultSet.getString(i + 1);
                            // A 300-char value becomes its first 255 chars (254 when a surrogate
                            // pair would be split) plus "…", so a cell never exceeds MAX_CELL chars.
                            if (value != null && value.length() > MAX_CELL) {
                                int end = MAX_CELL - 1;
                                if (Character.isHighSurrogate(value.charAt(end - 1))) end--;
                                value = value.substring(0, end) + "…";
                            }
                            row.add(value);
                        }
                    }
                    rows.add(Collections.unmodifiableList(row));
                    // Serializing after each row makes an oversized preview fail as soon as the
                    // partial rows pass the size limit, instead of after all fetchSize rows are
                    // read; the checked object itself is discarded.
                    bounded(new DataSourceObjects.Preview(columns, rows, request.pageNum(), pageSize,
                            rows.size() > pageSize));
                }
            }
        }
        // hasNext is true only when the extra row arrived; 11 rows with pageSize 10 return the
        // first 10 and hasNext true.
        boolean hasNext = rows.size() > pageSize;
        List<List<String>> page = hasNext ? rows.subList(0, pageSize) : rows;
        return bounded(new DataSourceObjects.Preview(columns, List.copyOf(page),
                request.pageNum(), pageSize, hasNext));
    }

    /**
     * Returns the single catalog entry for the connection's database or throws. Oracle and Dameng
     * have no JDBC catalogs, so the database is accepted only when getCatalog is null and the
     * connection URL has the expected prefix and ends with the database as its last path segment,
     * which for Dameng may also sit before a query string. Other sources require getCatalog to
     * equal the database and exactly one matching row in getCatalogs.
     */
    static List<DataSourceObjects.ObjectEntry> catalogs(Connection connection, String database) throws SQLException {
        if (logicalSchemaCatalog(connection.getMetaData())) {
            String url = connection.getMetaData().getURL();
            // Resolve the selected pseudo-Catalog without a full server catalog scan.
            String expectedPrefix = oracle(connection.getMetaData())
                    ? "jdbc:oracle:thin:@//" : "jdbc:dm://";
            boolean expectedTarget = oracle(connection.getMetaData())
                    ? url != null && url.endsWith("/" + database)
                    : url != null && (url.contains("/" + database + "?") || url.endsWith("/" + database));
            if (connection.getCatalog() != null || url == null || !url.startsWith(expectedPrefix)
                    || !expectedTarget) throw mismatch();
            return List.of(new DataSourceObjects.ObjectEntry(identifier(database), null, identifier(database), "CATALOG"));
        }
        if (!Objects.equals(connection.getCatalog(), database)) throw mismatch();
        List<DataSourceObjects.ObjectEntry> result = new ArrayList<>();
        // Every catalog row counts toward MAX_SCAN, including rows that do not match.
        try (ResultSet rs = connection.getMetaData().getCatalogs()) {
            int count = 0;
            while (rs.next()) {
                count++;
                guard(count, MAX_SCAN);
                String name = rs.getString("TABLE_CAT");
                if (Objects.equals(name, database)) result.add(new DataSourceObjects.ObjectEntry(identifier(name), null, identifier(name), "CATALOG"));
            }
        }
        // Zero matches and duplicate matches both fail.
        if (result.size() != 1) throw mismatch();
        return result;
    }

    /**
     * Lists the schemas of a catalog, deduplicated and sorted. MySQL and Doris drivers without
     * schema support get one placeholder entry named -- with a null schema. SQL Server passes % as
     * the schema pattern and the other types pass null.
     */
    static List<DataSourceObjects.ObjectEntry> schemas(DatabaseMetaData md, String type, String catalog) throws SQLException {
        if (Set.of("MYSQL", "DORIS").contains(type) && !md.supportsSchemasInTableDefinitions()) {
            return List.of(new DataSourceObjects.ObjectEntry(catalog, null, "--", "SCHEMA"));
        }
        List<DataSourceObjects.ObjectEntry> result = new ArrayList<>();
        boolean dameng = dameng(md);
        // Dameng is queried without a catalog and its schemas are matched against the logical catalog name.
        try (ResultSet rs = md.getSchemas(dameng ? null : catalog, "SQLSERVER".equals(type) ? "%" : null)) {
            int count = 0;
            while (rs.next()) {
                count++;
                guard(count, MAX_SCAN);
                String cat = rs.getString("TABLE_CATALOG");
                // Rows with a null catalog are kept; only a non-null catalog that differs is
                // skipped.
                if (cat != null && !Objects.equals(cat, catalog)) continue;
                String schema = metadataIdentifier(md, rs.getString("TABLE_SCHEM"));
                if (dameng && !Objects.equals(schema, catalog)) continue;
                result.add(new DataSourceObjects.ObjectEntry(catalog, schema, schema, "SCHEMA"));
            }
        }
        return distinctSorted(result);
    }

    /**
     * Overload with an empty type, under which metadataCatalogMatches uses plain equality.
     */
    static List<DataSourceObjects.ObjectEntry> tables(DatabaseMetaData md, String catalog, String schema) throws SQLException {
        return tables(md, "", catalog, schema);
    }

    /**
     * Lists the tables and views of one schema through getTables, escaping the schema so that _
     * and % in it match literally. Each row is checked again against the catalog and the exact
     * schema, and rows that do not match, or have another table type, are skipped rather than
     * failing; the rest are deduplicated and sorted.
     */
    static List<DataSourceObjects.ObjectEntry> tables(DatabaseMetaData md, String type, String catalog, String schema) throws SQLException {
        List<DataSourceObjects.ObjectEntry> result = new ArrayList<>();
        boolean logicalCatalog = logicalSchemaCatalog(md);
        // Oracle and Dameng pass a null catalog because their catalog is the logical database
        // name, not a metadata catalog.
        try (ResultSet rs = md.getTables(logicalCatalog ? null : catalog, escaped(md, schema), "%", new String[]{"TABLE", "VIEW"})) {
            int count = 0;
            while (rs.next()) {
                count++;
                guard(count, MAX_SCAN);
                if (!metadataCatalogMatches(type, logicalCatalog ? null : catalog, rs.getString("TABLE_CAT")) || !Objects.equals(schema, rs.getString("TABLE_SCHEM"))) continue;
                String kind = rs.getString("TABLE_TYPE");
                if (!Set.of("TABLE", "VIEW").contains(kind)) continue;
                result.add(new DataSourceObjects.ObjectEntry(catalog, schema, metadataIdentifier(md, rs.getString("TABLE_NAME")), kind));
            }
        }
        return distinctSorted(result);
    }

    /** Requires the session's current Doris catalog to be {@code internal}. */
    static void requireInternalDoris(Connection connection) throws SQLException {
        // Max rows of 2 lets the second rows.next() call detect an unexpected extra row.
        try (PreparedStatement statement = connection.prepareStatement("SELECT CURRENT_CATALOG()")) {
            statement.setQueryTimeout(5);
            statement.setMaxRows(2);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next() || !"internal".equals(rows.getString(1)) || rows.next()) throw mismatch();
            }
        }
    }

    /** Lists SQL Server tables and views of one catalog across all of its schemas. */
    static List<DataSourceObjects.ObjectEntry> sqlServerTables(DatabaseMetaData md, String catalog) throws SQLException {
        List<DataSourceObjects.ObjectEntry> result = new ArrayList<>();
        // A null schema pattern drops schema filtering, so objects from every schema come back,
        // and they are sorted by schema and then by name.
        try (ResultSet rs = md.getTables(catalog, null, "%", new String[]{"TABLE", "VIEW"})) {
            int count = 0;
            while (rs.next()) {
                count++;
                guard(count, MAX_SCAN);
                if (!Objects.equals(catalog, rs.getString("TABLE_CAT"))) continue;
                String kind = rs.getString("TABLE_TYPE");
                if (!Set.of("TABLE", "VIEW").contains(kind)) continue;
                result.add(new DataSourceObjects.ObjectEntry(catalog, metadataIdentifier(md, rs.getString("TABLE_SCHEM")),
                        metadataIdentifier(md, rs.getString("TABLE_NAME")), kind));
            }
        }
        return result.stream().distinct().sorted(Comparator.comparing(DataSourceObjects.ObjectEntry::schema)
                .thenComparing(DataSourceObjects.ObjectEntry::name)).toList();
    }

    /** Searches MySQL/PostgreSQL tables through information_schema; other types use JDBC metadata. */
    static List<DataSourceObjects.ObjectEntry> searchTables(Connection connection, String type, DataSourceObjectRequest request) throws SQLException {
        // COLUMN level means an exact name lookup and any other level a keyword search. Types
        // other than MySQL and PostgreSQL, and searches without a keyword, fall back to listing
        // all tables through JDBC metadata.
        boolean exact = "COLUMN".equals(request.level());
        if (!Set.of("MYSQL", "POSTGRESQL").contains(type) || (!exact && request.keyword() == null)) {
            return tables(connection.getMetaData(), type, request.catalog(), request.schema());
        }
        boolean mysql = "MYSQL".equals(type);
        // MySQL matches table_schema to the catalog and also reads table_comment; PostgreSQL
        // matches table_catalog and table_schema. A keyword is tested with LOCATE or POSITION
        // against the lowered table name.
        String sql = "SELECT table_name, table_type, table_schema, table_catalog"
                + (mysql ? ", table_comment" : "") + " FROM information_schema.tables WHERE " + (mysql
                ? "table_schema=?" : "table_catalog=? AND table_schema=?")
                + " AND table_type IN ('BASE TABLE','VIEW') AND "
                + (exact ? "table_name=?" : mysql ? "LOCATE(?, LOWER(table_name))>0" : "POSITION(? IN LOWER(table_name))>0")
                + " ORDER BY table_name LIMIT 2001";
        List<DataSourceObjects.ObjectEntry> result = new ArrayList<>();
        try (var statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(5);
            // 2001 rows is one past MAX_SCAN, so the overflow check below can fire.
            statement.setMaxRows(2001);
            statement.setFetchSize(100);
            statement.setString(1, request.catalog());
            int parameter = 2;
            if (!mysql) statement.setString(parameter++, request.schema());
            statement.setString(parameter, exact ? request.table() : request.keyword().toLowerCase(Locale.ROOT));
            try (var rows = statement.executeQuery()) {
                int count = 0;
                while (rows.next()) {
                    // The counter is incremented before the test, so the 2,001st row throws
                    // directoryLimit.
                    if (++count > MAX_SCAN) throw directoryLimit();
                    checkInterrupted();
                    // Rows outside the requested catalog and schema are skipped rather than
                    // failing the call.
                    if (!Objects.equals(rows.getString("table_schema"), mysql ? request.catalog() : request.schema())
                            || (!mysql && !Objects.equals(rows.getString("table_catalog"), request.catalog()))) continue;
                    String name = identifier(rows.getString("table_name"));
                    String kind = rows.getString("table_type");
                    if (!Set.of("BASE TABLE", "VIEW").contains(kind)) throw mismatch();
                    // The name is checked again in Java, by exact equality or by a Locale.ROOT
                    // lowercase contains, so server collation cannot widen the result.
                    if (exact ? name.equals(request.table())
                            : name.toLowerCase(Locale.ROOT).contains(request.keyword().toLowerCase(Locale.ROOT))) {
                        String raw = mysql && "BASE TABLE".equals(kind)
                                ? rows.getString("table_comment") : null;
                        DataSourceObjects.SourceTableComment authority = mysql
                                && "BASE TABLE".equals(kind)
                                ? DataSourceObjects.SourceTableComment.fromSource(raw)
                                : DataSourceObjects.SourceTableComment.unknown();
                        result.add(new DataSourceObjects.ObjectEntry(request.catalog(), request.schema(), name,
                                "VIEW".equals(kind) ? "VIEW" : "TABLE", safeComment(raw), authority));
                    }
                }
            }
        }
        return distinctSorted(result);
    }

    /** Bind extended-property names and identifiers to avoid comment SQL injection. */
    static DataSourceObjects.SourceTableComment sqlServerTableComment(Connection connection,
                                                                      DataSourceObjectRequest request) throws SQLException {
        // The session must already be in the requested database, because DB_NAME() and the sys
        // views describe the current database.
        if (!Objects.equals(connection.getCatalog(), request.catalog()) || request.schema() == null) throw mismatch();
        // The left join keeps the object row even when no description property exists, which then
        // gives a null comment.
        String sql = "SELECT DB_NAME() AS table_catalog, s.name AS table_schema, o.name AS table_name, "
                + "ep.value AS table_comment FROM sys.all_objects o JOIN sys.schemas s ON s.schema_id=o.schema_id "
                + "LEFT JOIN sys.extended_properties ep ON ep.class=1 AND ep.major_id=o.object_id AND ep.minor_id=0 "
                + "AND ep.name=? WHERE s.name=? AND o.name=? AND o.type IN ('U','V')";
        try (var statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(5);
            statement.setMaxRows(2);
            statement.setString(1, "MS_Description");
            statement.setString(2, request.schema());
            statement.setString(3, request.table());
            try (var rows = statement.executeQuery()) {
                // A missing row, or one whose catalog, schema or name differs from the request,
                // yields an unknown comment rather than an error.
                if (!rows.next() || !Objects.equals(rows.getString("table_catalog"), request.catalog())
                        || !Objects.equals(rows.getString("table_schema"), request.schema())
                        || !Objects.equals(rows.getString("table_name"), request.table())) return DataSourceObjects.SourceTableComment.unknown();
                Object raw = rows.getObject("table_comment");
                // A second row makes the lookup ambiguous, so the comment is reported as unknown.
                if (rows.next()) return DataSourceObjects.SourceTableComment.unknown();
                // The extended property value is a sql_variant, so any non-string value gives an
                // unknown comment.
                if (raw != null && !(raw instanceof String)) return DataSourceObjects.SourceTableComment.unknown();
                return DataSourceObjects.SourceTableComment.fromSource((String) raw);
            }
        } catch (SQLException exception) {
            return DataSourceObjects.SourceTableComment.unknown();
        }
    }

    /** Reads exactly one Oracle owner/table comment; any doubt yields an unknown comment. */
    static DataSourceObjects.SourceTableComment oracleTableComment(Connection connection,
                                                                   DataSourceObjectRequest request) {
        if (request.schema() == null || request.table() == null) return DataSourceObjects.SourceTableComment.unknown();
        try (var statement = connection.prepareStatement(
                "SELECT OWNER, TABLE_NAME, COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER=? AND TABLE_NAME=?")) {
            statement.setQueryTimeout(5);
            statement.setMaxRows(2);
            statement.setString(1, request.schema());
            statement.setString(2, request.table());
            try (var rows = statement.executeQuery()) {
                if (!rows.next() || !Objects.equals(request.schema(), rows.getString("OWNER"))
                        || !Objects.equals(request.table(), rows.getString("TABLE_NAME"))) {
                    return DataSourceObjects.SourceTableComment.unknown();
                }
                String raw = rows.getString("COMMENTS");
                if (rows.next()) return DataSourceObjects.SourceTableComment.unknown();
                return DataSourceObjects.SourceTableComment.fromSource(raw);
            }
        } catch (SQLException exception) {
            return DataSourceObjects.SourceTableComment.unknown();
        }
    }

    /**
     * Reads a KingbaseES table comment from pg_class through obj_description, limited to ordinary,
     * partitioned and view relations. A different current catalog, a missing or differing row, a
     * second row or any SQL error yields an unknown comment.
     */
    static DataSourceObjects.SourceTableComment kingbaseTableComment(Connection connection,
                                                                     DataSourceObjectRequest request) {
        if (request.schema() == null || request.table() == null) return DataSourceObjects.SourceTableComment.unknown();
        try {
            if (!Objects.equals(connection.getCatalog(), request.catalog())) return DataSourceObjects.SourceTableComment.unknown();
            try (var statement = connection.prepareStatement(
                "SELECT n.nspname, c.relname, pg_catalog.obj_description(c.oid,'pg_class') AS "
                    + "table_comment FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON "
                    + "n.oid=c.relnamespace WHERE n.nspname=? AND c.relname=? AND c.relkind IN "
                    + "('r','p','v')")) {
                statement.setQueryTimeout(5);
                statement.setMaxRows(2);
                statement.setString(1, request.schema());
                statement.setString(2, request.table());
                try (var rows = statement.executeQuery()) {
                    if (!rows.next() || !Objects.equals(request.schema(), rows.getString("nspname"))
                            || !Objects.equals(request.table(), rows.getString("relname"))) {
                        return DataSourceObjects.SourceTableComment.unknown();
                    }
                    String raw = rows.getString("table_comment");
                    if (rows.next()) return DataSourceObjects.SourceTableComment.unknown();
                    return DataSourceObjects.SourceTableComment.fromSource(raw);
                }
            }
        } catch (SQLException exception) {
            return DataSourceObjects.SourceTableComment.unknown();
        }
    }

    /**
     * Reads column fields from JDBC metadata and, for MySQL, corrects two details from
     * information_schema: first the octet length of CHAR and VARCHAR columns, then the
     * fractional-second scale of DATETIME and TIMESTAMP columns. The scale query runs only when at
     * least one column is temporal.
     */
    static List<Field> fields(Connection connection, String type, DataSourceObjectRequest request) throws SQLException {
        List<Field> fields = fields(connection.getMetaData(), type, request);
        if ("MYSQL".equals(type)) fields = mysqlCharacterCapacity(connection, request, fields);
        if (!"MYSQL".equals(type) || fields.stream().noneMatch(f -> temporal(f.view().nativeType()))) return fields;
        Map<String, Integer> scales = new HashMap<>();
        String sql = "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, DATETIME_PRECISION "
                + "FROM information_schema.columns WHERE TABLE_SCHEMA=? AND TABLE_NAME=? "
                + "AND DATA_TYPE IN ('datetime','timestamp') ORDER BY ORDINAL_POSITION LIMIT 129";
        try (var statement = connection.prepareStatement(sql)) {
            statement.setString(1, request.catalog());
            statement.setString(2, request.table());
            statement.setQueryTimeout(5);
            statement.setMaxRows(129);
            try (var rows = statement.executeQuery()) {
                int count = 0;
                while (rows.next()) {
                    count++;
                    guard(count, MAX_COLUMNS);
                    // Each row must belong to the requested table exactly, or the whole call
                    // fails.
                    if (!request.catalog().equals(rows.getString("TABLE_SCHEMA"))
                            || !request.table().equals(rows.getString("TABLE_NAME"))) throw mismatch();
                    String name = rows.getString("COLUMN_NAME");
                    String nativeType = rows.getString("COLUMN_TYPE");
                    Field field = null;
                    for (Field candidate : fields) {
                        if (candidate.view().name().equals(name)) field = candidate;
                    }
                    if (field == null) throw mismatch();
                    // The base type before any space or parenthesis must agree in both sources, so
                    // datetime(3) and DATETIME agree; a name seen twice also fails.
                    if (!temporal(field.view().nativeType()) || nativeType == null || !nativeType
                            .replaceAll("[ (].*", "").equalsIgnoreCase(field.view().nativeType()
                                    .replaceAll("[ (].*", "")) || scales.containsKey(name)) {
                        throw mismatch();
                    }
                    // temporalPrecision derives the scale from the column type text, and a
                    // negative result means it could not. A reported DATETIME_PRECISION must agree
                    // with it when it is not null.
                    int nativeScale = DataSourceObjects.temporalPrecision(nativeType);
                    int reported = rows.getInt("DATETIME_PRECISION");
                    boolean missing = rows.wasNull();
                    if (nativeScale < 0 || (!missing && nativeScale != reported)
                            || (field.view().scale() != null && field.view().scale() != nativeScale)) {
                        throw mismatch();
                    }
                    scales.put(name, nativeScale);
                }
            }
        }
        // Temporal columns take their scale from the map, and a temporal column absent from the
        // query result gets a null scale; the other columns pass through unchanged.
        return fields.stream().map(f -> {
            DataSourceObjects.Column c = f.view();
            if (!temporal(c.nativeType())) return f;
            return new Field(new DataSourceObjects.Column(c.name(), c.type(), c.ordinal(), c.nullable(),
                    c.masked(), c.nativeType(), c.precision(), scales.get(c.name()), c.octetLength(),
                    c.comment(), c.sourceComment()), f.jdbcType());
        }).toList();
    }

    private static boolean temporal(String nativeType) {
        // Matches DATETIME or TIMESTAMP, with an optional parenthesized suffix, ignoring case
        // through uppercasing; TIMESTAMP WITH TIME ZONE does not match because matches needs the
        // whole string.
        return nativeType != null && nativeType.toUpperCase(Locale.ROOT)
                .matches("(?:DATETIME|TIMESTAMP)(?:\\(.*\\))?");
    }

    /** Sets the octet length of MySQL CHAR/VARCHAR columns from information_schema. */
    static List<Field> mysqlCharacterCapacity(Connection connection, DataSourceObjectRequest request,
                                              List<Field> fields) throws SQLException {
        Map<String, Field> characterFields = new HashMap<>();
        for (Field field : fields) {
            String nativeType = field.view().nativeType();
            // Only columns whose native type is CHAR or VARCHAR, with or without a length, are
            // looked up; when none exist, the input list is returned unchanged.
            if (nativeType != null && nativeType.matches("(?i)(?:CHAR|VARCHAR)(?:\\(.*\\))?")) {
                characterFields.put(field.view().name(), field);
            }
        }
        if (characterFields.isEmpty()) return fields;
        Map<String, Long> capacity = new HashMap<>();
        String sql = "SELECT TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,DATA_TYPE,CHARACTER_MAXIMUM_LENGTH,"
                + "CHARACTER_OCTET_LENGTH FROM information_schema.columns "
                + "WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND DATA_TYPE IN ('char','varchar') "
                + "ORDER BY ORDINAL_POSITION LIMIT 129";
        try (var statement = connection.prepareStatement(sql)) {
            statement.setString(1, request.catalog());
            statement.setString(2, request.table());
            statement.setQueryTimeout(5);
            statement.setMaxRows(129);
            try (var rows = statement.executeQuery()) {
                int count = 0;
                while (rows.next()) {
                    count++;
                    guard(count, MAX_COLUMNS);
                    if (!request.catalog().equals(rows.getString("TABLE_SCHEMA"))
                            || !request.table().equals(rows.getString("TABLE_NAME"))) throw mismatch();
                    String name = rows.getString("COLUMN_NAME");
                    Field field = characterFields.get(name);
                    String nativeType = rows.getString("DATA_TYPE");
                    // DATA_TYPE must equal the native type without its length, and each column
                    // name may appear only once.
                    if (field == null || nativeType == null || !nativeType.equalsIgnoreCase(
                            field.view().nativeType().replaceAll("\\(.*", ""))
                            || capacity.containsKey(name)) {
                        throw mismatch();
                    }
                    long characters = rows.getLong("CHARACTER_MAXIMUM_LENGTH");
                    // The character length must be present, positive and equal to the precision
                    // reported by JDBC metadata.
                    if (rows.wasNull() || characters < 1
                            || field.view().precision() == null || characters != field.view()
                            .precision().longValue()) throw mismatch();
                    long bytes = rows.getLong("CHARACTER_OCTET_LENGTH");
                    // Octet length must lie between one and four bytes per character, so
                    // VARCHAR(10) accepts 10 to 40.
                    if (rows.wasNull() || bytes < characters || bytes > characters * 4L) {
                        throw mismatch();
                    }
                    capacity.put(name, bytes);
                }
            }
        }
        // Every CHAR or VARCHAR field must have been found, so a column missing from
        // information_schema fails the call.
        if (!capacity.keySet().equals(characterFields.keySet())) throw mismatch();
        return fields.stream().map(f -> {
            DataSourceObjects.Column c = f.view();
            if (!capacity.containsKey(c.name())) return f;
            return new Field(new DataSourceObjects.Column(c.name(), c.type(), c.ordinal(), c.nullable(),
                    c.masked(), c.nativeType(), c.precision(), c.scale(), capacity.get(c.name()),
                    c.comment(), c.sourceComment()), f.jdbcType());
        }).toList();
    }

    /**
     * Overload with an empty type, under which catalog matching uses plain equality.
     */
    static List<Field> fields(DatabaseMetaData md, DataSourceObjectRequest request) throws SQLException {
        return fields(md, "", request);
    }

    /**
     * Reads the columns of one table through getColumns, keeps rows that match the catalog, schema
     * and table exactly, and builds each Field with its type name, nullability, sizes, cleaned
     * comment and mask flag. The result is sorted by ordinal and then name, and it must be
     * non-empty with unique names and positive ordinals.
     */
    static List<Field> fields(DatabaseMetaData md, String type, DataSourceObjectRequest request) throws SQLException {
        List<Field> result = new ArrayList<>();
        boolean logicalCatalog = logicalSchemaCatalog(md);
        try (ResultSet rs = md.getColumns(logicalCatalog ? null : request.catalog(), escaped(md, request.schema()),
                escaped(md, request.table()), "%")) {
            int count = 0;
            while (rs.next()) {
                count++;
                // Every returned row counts toward MAX_SCAN, but only matching rows count toward
                // MAX_COLUMNS.
                guard(count, MAX_SCAN);
                if (!metadataCatalogMatches(type, logicalCatalog ? null : request.catalog(), rs.getString("TABLE_CAT"))
                        || !Objects.equals(request.schema(), rs.getString("TABLE_SCHEM"))
                        || !Objects.equals(request.table(), rs.getString("TABLE_NAME"))) continue;
                guard(result.size() + 1, MAX_COLUMNS);
                String name = metadataIdentifier(md, rs.getString("COLUMN_NAME"));
                int jdbcType = rs.getInt("DATA_TYPE");
                String safeType;
                // Vendor type codes unknown to JDBCType become OTHER, and such columns are masked
                // because their code is not previewable.
                try { safeType = JDBCType.valueOf(jdbcType).getName(); }
                catch (IllegalArgumentException ex) { safeType = "OTHER"; }
                int nullable = rs.getInt("NULLABLE");
                // Unknown nullability maps to null rather than to true or false.
                Boolean allowsNull = nullable == DatabaseMetaData.columnNullableUnknown ? null : nullable == DatabaseMetaData.columnNullable;
                String nativeType = rs.getString("TYPE_NAME");
                // Native type names containing anything but letters, digits, underscore, space,
                // parentheses or comma, or longer than 128 chars, become null.
                if (nativeType != null && !nativeType.matches("[A-Za-z0-9_ () ,]{1,128}")) nativeType = null;
                int size = rs.getInt("COLUMN_SIZE");
                // wasNull must follow each getter directly; a SQL NULL size becomes a null
                // precision instead of 0.
                Integer precision = rs.wasNull() ? null : size;
                int digits = rs.getInt("DECIMAL_DIGITS");
                Integer scale = rs.wasNull() ? null : digits;
                long bytes = rs.getLong("CHAR_OCTET_LENGTH");
                Long octets = rs.wasNull() ? null : bytes;
                String rawComment = rs.getString("REMARKS");
                String comment = safeComment(rawComment);
                result.add(new Field(new DataSourceObjects.Column(name, safeType, rs.getInt("ORDINAL_POSITION"),
                        allowsNull, masked(name, jdbcType), nativeType, precision, scale, octets, comment,
                        DataSourceObjects.SourceColumnComment.fromSource(rawComment)), jdbcType));
            }
        }
        result.sort(Comparator.comparingInt((Field f) -> f.view().ordinal()).thenComparing(f -> f.view().name()));
        if (result.isEmpty() || result.stream().map(f -> f.view().name()).distinct().count() != result.size() || result.stream().anyMatch(f -> f.view().ordinal() < 1)) {
            throw mismatch();
        }
        return result;
    }

    /**
     * A column is masked when its name looks sensitive or its type is not previewable; a VARCHAR
     * named user_email is masked, and so is every BLOB column.
     */
    static boolean masked(String name, int type) { return SENSITIVE.matcher(name).matches() || !PREVIEWABLE.contains(type); }

    /** Non-Doris sources must report the exact JDBC type; Doris may report a few equivalent types. */
    static boolean resultTypeCompatible(String type, int expected, int actual) {
        // Pairs compared through Set.of equality accept either direction, such as NUMERIC against
        // DECIMAL. The temporal-to-text cases accept only an expected DATE, TIME or TIMESTAMP read
        // back as VARCHAR, or an expected TIME read back as LONGVARCHAR.
        if (expected == actual) return true;
        if (!"DORIS".equals(type)) return false;
        if (Set.of(Types.NUMERIC, Types.DECIMAL).equals(Set.of(expected, actual))) return true;
        if (Set.of(Types.BIT, Types.BOOLEAN).equals(Set.of(expected, actual))) return true;
        if (Set.of(Types.CHAR, Types.VARCHAR).equals(Set.of(expected, actual))) return true;
        if (expected == Types.TINYINT && (actual == Types.BIT || actual == Types.BOOLEAN)) return true;
        if (actual == Types.TINYINT && (expected == Types.BIT || expected == Types.BOOLEAN)) return true;
        return SCALARS.contains(expected) && Set.of(Types.DATE, Types.TIME, Types.TIMESTAMP).contains(expected) && actual == Types.VARCHAR
                || expected == Types.TIME && actual == Types.LONGVARCHAR;
    }

    /** Logs only the column index and JDBC types, never column names or values. */
    static void logResultTypeMismatch(Logger logger, int zeroBasedColumnIndex,
                                      int expectedJdbcType, int actualJdbcType) {
        // Logs key=value pairs with each raw code and its family, so a mismatch can be read
        // without knowing the numeric codes.
        logger.warn("object-preview-result-type-mismatch zeroBasedColumnIndex={} "
                        + "expectedJdbcType={} expectedTypeFamily={} "
                        + "actualJdbcType={} actualTypeFamily={}",
                zeroBasedColumnIndex,
                expectedJdbcType, jdbcTypeFamily(expectedJdbcType),
                actualJdbcType, jdbcTypeFamily(actualJdbcType));
    }

    static String jdbcTypeFamily(int jdbcType) {
        // Groups type codes into coarse families for logging only; codes outside the listed groups
        // are OTHER.
        return switch (jdbcType) {
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR,
                    Types.NVARCHAR, Types.LONGNVARCHAR -> "TEXT";
            case Types.BIT, Types.BOOLEAN -> "BOOLEAN";
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> "INTEGER";
            case Types.FLOAT, Types.REAL, Types.DOUBLE -> "FLOATING_POINT";
            case Types.DECIMAL, Types.NUMERIC -> "DECIMAL";
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE,
                    Types.TIMESTAMP_WITH_TIMEZONE -> "TEMPORAL";
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> "BINARY";
            case Types.JAVA_OBJECT, Types.STRUCT, Types.ARRAY, Types.REF, Types.SQLXML -> "COMPLEX";
            default -> "OTHER";
        };
    }

    /**
     * Collapses every run of whitespace or control characters into one space, drops leading and
     * trailing runs, and returns null when nothing is left. Text over 512 code points is cut to
     * 511 plus an ellipsis, counting in code points so that surrogate pairs stay whole; 600 code
     * points become 511 plus …, 512 in total.
     */
    static String safeComment(String value) {
        if (value == null) return null;
        StringBuilder cleaned = new StringBuilder(value.length());
        boolean whitespace = false;
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (Character.isISOControl(codePoint) || Character.isWhitespace(codePoint)) {
                // A run before the first kept character never sets the flag, and the pending space
                // is written only before the next kept character, so trailing runs disappear too.
                whitespace = cleaned.length() > 0;
            } else {
                if (whitespace) cleaned.append(' ');
                cleaned.appendCodePoint(codePoint);
                whitespace = false;
            }
        }
        String result = cleaned.toString().trim();
        if (result.isEmpty()) return null;
        if (result.codePointCount(0, result.length()) <= MAX_COMMENT) return result;
        int end = result.offsetByCodePoints(0, MAX_COMMENT - 1);
        return result.substring(0, end) + "…";
    }
    private static boolean oracle(DatabaseMetaData metadata) throws SQLException {
        // The product name must equal Oracle exactly, in that case.
        return "Oracle".equals(metadata.getDatabaseProductName());
    }

    private static boolean dameng(DatabaseMetaData metadata) throws SQLException {
        // Dameng is recognized by the exact name DM DBMS in any case, or by a product name that
        // contains dameng.
        String product = metadata.getDatabaseProductName();
        return product != null && ("DM DBMS".equalsIgnoreCase(product)
                || product.toLowerCase(Locale.ROOT).contains("dameng"));
    }

    /**
     * Oracle and Dameng have no JDBC catalog level, so catalogs, tables and fields treat the
     * database name as a logical catalog and pass null to metadata calls.
     */
    private static boolean logicalSchemaCatalog(DatabaseMetaData metadata) throws SQLException {
        return oracle(metadata) || dameng(metadata);
    }

    /** KingbaseES may report no catalog; Doris may also report the internal catalog. */
    private static boolean metadataCatalogMatches(String type, String expected,
            String actual) {
        // KINGBASE expecting db1 with a null reported catalog gives true, and DORIS expecting
        // sales with internal reported gives true; other types need equality, so a null expected
        // catalog matches only a null one.
        if ("KINGBASE".equals(type) && expected != null && actual == null) return true;
        return "DORIS".equals(type) && expected != null
                ? Objects.equals(expected, actual) || Objects.equals("internal", actual)
                : Objects.equals(expected, actual);
    }
    /**
     * Scalars plus fixed and variable character types are sortable; LONGVARCHAR and LONGNVARCHAR
     * are not, nor are binary or LOB types.
     */
    private static boolean comparable(int type) { return SCALARS.contains(type) || Set.of(Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR).contains(type); }

    /** Quote one identifier, doubling embedded quote characters and rejecting control chars. */
    static String quoted(String name, String quote) {
        // identifier throws for blank names, names over 128 chars or names with control chars;
        // with the quote " the name a"b becomes "a""b".
        identifier(name);
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * Turns a name into a literal metadata search pattern; null stays null and means no filter.
     * The escape character is doubled before % and _ are prefixed, so the escapes just added are
     * not doubled; with escape \ the name my_tab becomes my\_tab.
     */
    private static String escaped(DatabaseMetaData md, String name) throws SQLException {
        if (name == null) return null;
        String escape = md.getSearchStringEscape();
        if (escape == null || escape.length() != 1) throw mismatch();
        return name.replace(escape, escape + escape).replace("%", escape + "%").replace("_", escape + "_");
    }

    private static String identifier(String value) {
        // Names must be non-null, not blank, at most 128 chars and free of control characters; the
        // value is returned unchanged so calls can be inlined.
        if (value == null || value.isBlank() || value.length() > 128
                || value.codePoints().anyMatch(Character::isISOControl)) throw mismatch();
        return value;
    }

    private static String metadataIdentifier(DatabaseMetaData metadata, String value)
            throws SQLException {
        identifier(value);
        // Oracle names must fit in 128 UTF-8 bytes and must not contain the quoting delimiter.
        if (oracle(metadata) && (value.getBytes(StandardCharsets.UTF_8).length > 128
                || value.indexOf('"') >= 0)) throw mismatch();
        return value;
    }

    /**
     * Removes equal entries and sorts by name, then kind, then catalog and schema with nulls
     * first, which gives paging a fixed order.
     */
    private static List<DataSourceObjects.ObjectEntry> distinctSorted(List<DataSourceObjects.ObjectEntry> rows) {
        return rows.stream().distinct().sorted(Comparator.comparing(DataSourceObjects.ObjectEntry::name)
                .thenComparing(DataSourceObjects.ObjectEntry::kind).thenComparing(DataSourceObjects.ObjectEntry::catalog,
                        Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(DataSourceObjects.ObjectEntry::schema,
                        Comparator.nullsFirst(Comparator.naturalOrder()))).toList();
    }

    private static void requireCatalog(List<DataSourceObjects.ObjectEntry> rows, String value) {
        // Passes when any entry has the catalog; a null value matches only an entry with a null
        // catalog.
        if (rows.stream().noneMatch(r -> Objects.equals(r.catalog(), value))) throw mismatch();
    }

    private static void requireSchema(List<DataSourceObjects.ObjectEntry> rows, String value) {
        if (rows.stream().noneMatch(r -> Objects.equals(r.schema(), value))) throw mismatch();
    }

    private static void requireTable(List<DataSourceObjects.ObjectEntry> rows, String value) {
        // Unlike the catalog and schema checks, exactly one entry must match, so a name that
        // appears twice fails.
        if (rows.stream().filter(r -> Objects.equals(r.name(), value)).count() != 1L) throw mismatch();
    }

    /**
     * Keeps rows whose lowercase name contains the lowercase keyword, where an absent keyword
     * becomes the empty string and keeps every row, then slices one page. The start index is
     * clamped to the filtered size, so page 5 over 3 matches returns an empty page with total 3.
     */
    private static <T> DataSourceObjects.Page<T> page(List<T> rows, DataSourceObjectRequest request, Function<T, String> name) {
        String keyword = request.keyword() == null ? "" : request.keyword().toLowerCase(Locale.ROOT);
        List<T> filtered = rows.stream().filter(r -> name.apply(r).toLowerCase(Locale.ROOT).contains(keyword)).toList();
        int from = Math.min(filtered.size(), (request.pageNum() - 1) * request.pageSize());
        return bounded(new DataSourceObjects.Page<>(filtered.subList(from, Math.min(filtered.size(), from + request.pageSize())),
                filtered.size(), request.pageNum(), request.pageSize()));
    }

    public static <T> T bounded(T response) {
        // Serializes the response wrapped in R.ok and throws a validation error when the UTF-8
        // byte count exceeds the limit; otherwise it returns the same object, so it can wrap
        // return expressions.
        if (JsonUtils.toJsonString(R.ok(response)).getBytes(StandardCharsets.UTF_8).length > MAX_BYTES - 4_096) {
            throw DataSourceOperationException.validation("结果超过大小上限，请减少预览行数");
        }
        return response;
    }

    /**
     * count is the one-based number of the row just read, so count > max rejects row max + 1;
     * interruption is checked on every call.
     */
    private static void guard(int count, int max) { checkInterrupted(); if (count > max) throw directoryLimit(); }

    /**
     * Raised when a listing passes its row limit, as opposed to a structural mismatch.
     */
    static DataSourceOperationException directoryLimit() {
        return DataSourceOperationException.validation("目录结果超过读取上限，请输入更具体的表名搜索");
    }

    /**
     * Interruption surfaces as unavailable; isInterrupted leaves the thread's interrupt flag set.
     */
    private static void checkInterrupted() { if (Thread.currentThread().isInterrupted()) throw unavailable(); }

    /**
     * Every structural problem produces this same validation message, whichever check failed.
     */
    static DataSourceOperationException mismatch() { return DataSourceOperationException.validation("对象结构已变化或不可访问，请重新浏览"); }

    static DataSourceOperationException previewMismatch(String reason) {
        // Only the fixed reason code is logged, never names or values, before returning the shared
        // mismatch error.
        LOG.warn("object-preview-structure-mismatch reason={}", reason);
        return mismatch();
    }

    /**
     * Raised for interruption and for previews with no sortable column.
     */
    static DataSourceOperationException unavailable() {
        return DataSourceOperationException.validation("当前对象无法在限制内读取，请缩小范围或稍后重试");
    }
}
