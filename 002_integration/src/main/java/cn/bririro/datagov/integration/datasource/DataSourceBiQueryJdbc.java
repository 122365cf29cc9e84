/*
 * Runs an analytics plan against a live JDBC source and returns masked rows. It first reads the
 * table's current column structure with `fields`, and `permitted` checks that structure against
 * the expected target and the caller's allowed columns. When a policy is given, it validates the
 * unguarded plan, adds the policy's row filters, and recomputes the permitted columns. It then
 * compiles the plan to SQL and runs it with `rows`, under time, row, and byte limits. Finally it
 * reads the structure again and rejects the result if it differs from the first read.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.governance.api.nativemetadata.NativeMetadataBiDirectory;
import cn.bririro.datagov.governance.api.nativemetadata.NativeQueryPolicyApi;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsExecution;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.tablefile.AnalyticsSqlCompiler;
import cn.bririro.datagov.integration.tablefile.SqlExecutionBudget;
import cn.bririro.datagov.integration.tablefile.SqlExecutionDeadline;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DataSourceBiQueryJdbc {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceBiQueryJdbc.class);
    /**
     * JDBC types accepted as numeric. SUM and AVG measures, and compared measures other than
     * counts, must use a column of one of these types.
     */
    private static final Set<Integer> NUMERIC = Set.of(Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT,
            Types.FLOAT, Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC);

    /**
     * One column as read from the source. Lists of these are compared with equals to detect
     * structure changes, so every component counts, including the masked flag.
     */
    record Field(String name, String nativeType, int jdbcType, Integer precision, Integer scale, Boolean nullable,
                 boolean masked) {
    }

    /**
     * Convenience overload that runs the query with no policy and no execution handle.
     */
    static AnalyticsQuery.Result read(Connection connection, DataSourceView source, NativeMetadataBiDirectory.Target target,
                                      List<String> allowed, AnalyticsQuery.Plan plan) throws SQLException {
        return read(connection, source, target, allowed, plan, null);
    }

    /**
     * Convenience overload that runs the query with a policy but no execution handle.
     */
    static AnalyticsQuery.Result read(Connection connection, DataSourceView source, NativeMetadataBiDirectory.Target target,
                                      List<String> allowed, AnalyticsQuery.Plan plan,
                                      NativeQueryPolicyApi.Decision policy) throws SQLException {
        return read(connection, source, target, allowed, plan, policy, null);
    }

    static AnalyticsQuery.Result read(Connection connection, DataSourceView source, NativeMetadataBiDirectory.Target target,
                                      List<String> allowed, AnalyticsQuery.Plan plan,
                                      NativeQueryPolicyApi.Decision policy, AnalyticsExecution execution) throws SQLException {
        // MySQL, MariaDB and Doris have no schema level below the database, so the schema is
        // passed as null. Other source types use the target's schema.
        String schema = Set.of("MYSQL", "MARIADB", "DORIS").contains(source.type()) ? null : target.schema();
        List<Field> before = fields(connection, source, target, schema);
        // First check against the caller's allowed columns. It also validates the plan's measures,
        // time bucket and comparison against the live column types.
        List<String> permitted = permitted(target, before, allowed, plan);
        AnalyticsQuery.Plan protectedPlan = plan;
        if (policy != null) {
            // A policy must name its columns, and every one of them must already be in the
            // caller's allowed list.
            if (policy.columns() == null || !allowed.containsAll(policy.columns())) {
                throw new IllegalArgumentException();
            }
            // Keeps the permitted order, narrowed to the columns the policy exposes.
            List<String> projected = permitted.stream().filter(policy.columns()::contains).toList();
            // Compile once against the projected columns only to validate the unguarded plan.
            AnalyticsSqlCompiler.compileForSource(plan, projected, source.type(), target.database(), schema, target.table());
            protectedPlan = DataSourceBiQueryPolicy.guarded(plan, policy);
            // Policy filter fields are added to the column set because the guarded plan now
            // filters on them. The recomputed list must therefore let the compiler reference those
            // fields too.
            LinkedHashSet<String> needed = new LinkedHashSet<>(projected);
            policy.filters().forEach(f -> needed.add(f.field()));
            permitted = permitted(target, before, List.copyOf(needed), protectedPlan);
        }
        AnalyticsSqlCompiler.Compiled sql = AnalyticsSqlCompiler.compileForSource(protectedPlan, permitted, source.type(),
                target.database(), schema, target.table());
        // Output masks apply only when a policy is present. Otherwise no value is altered.
        AnalyticsQuery.Result result = rows(connection, sql, policy == null ? List.of() : policy.masks(), execution);
        // Reject the result if the table structure changed while the query ran.
        if (!before.equals(fields(connection, source, target, schema))) {
            throw new SQLException("NATIVE_BI_STRUCTURE_CHANGED");
        }
        return result;
    }

    /**
     * Returns the allowed columns that exist, match the expected structure, and are neither
     * restricted nor masked. They come back in the target's field order, not the order of
     * `allowed`. Any violated rule throws IllegalArgumentException: an empty, duplicated or
     * over-500 allowed list, a column count that differs from the target, or a mismatched column.
     */
    static List<String> permitted(NativeMetadataBiDirectory.Target target, List<Field> actual,
                                  List<String> allowed, AnalyticsQuery.Plan plan) {
        if (allowed == null || allowed.isEmpty() || allowed.size() > 500 || new HashSet<>(allowed).size() != allowed.size()
                || actual.size() != target.fields().size() || plan == null) {
            throw new IllegalArgumentException();
        }
        Map<String, Field> fields = new HashMap<>();
        // Duplicate column names from the source make name lookup ambiguous, so they are rejected.
        actual.forEach(field -> { if (fields.put(field.name(), field) != null) throw new IllegalArgumentException(); });
        List<String> permitted = new ArrayList<>();
        for (NativeMetadataBiDirectory.Field expected : target.fields()) {
            Field field = fields.get(expected.name());
            // Types are compared after normalisation, so expected "int4" and actual "INTEGER(11)"
            // both become "INT" and match. Precision, scale and nullability are compared only when
            // the expected value is non-null.
            if (field == null || !type(expected.nativeType() == null ? expected.dataType() : expected.nativeType())
                    .equals(type(field.nativeType())) || expected.precision() != null
                    && !Objects.equals(expected.precision(), field.precision()) || expected.scale() != null
                    && !Objects.equals(expected.scale(), field.scale()) || expected.nullable() != null
                    && !Objects.equals(expected.nullable(), field.nullable())) {
                // The log shows only types and sizes, not column names.
                LOG.warn(
                        "Native query structure mismatch: expectedType={}, actualType={}, expectedPrecision={}, actualPrecision={}, expectedScale={}, actualScale={}, expectedNullable={}, actualNullable={}",
                        type(expected.nativeType() == null ? expected.dataType() : expected.nativeType()),
                        field == null ? "MISSING" : type(field.nativeType()), expected.precision(),
                        field == null ? null : field.precision(), expected.scale(),
                        field == null ? null : field.scale(), expected.nullable(),
                        field == null ? null : field.nullable());
                throw new IllegalArgumentException();
            }
            if (allowed.contains(field.name()) && !expected.restricted() && !field.masked()) {
                permitted.add(field.name());
            }
        }
        // Checked after the loop, so an allowed name missing from the live table fails even if
        // every expected field matched.
        if (!fields.keySet().containsAll(allowed)) {
            throw new IllegalArgumentException();
        }
        if (plan.measures() == null) {
            throw new IllegalArgumentException();
        }
        if (plan.timeBucket() != null) {
            // Both the time bucket and the relative window require a column typed exactly
            // Types.DATE. Timestamp columns are rejected with the same error code.
            requireDate(actual, plan.timeBucket().field());
        }
        if (plan.relativeWindow() != null) {
            requireDate(actual, plan.relativeWindow().field());
        }
        requireComparisonMeasures(actual, plan.measures(), plan.comparison());
        // Measures are checked against all live columns, not only permitted ones. A SUM or AVG on
        // a missing or non-numeric column is rejected, while other aggregates pass here.
        for (AnalyticsQuery.Measure measure : plan.measures()) {
            if (measure != null && Set.of("SUM", "AVG").contains(measure.aggregate())
                    && (fields.get(measure.field()) == null ||
                    !NUMERIC.contains(fields.get(measure.field()).jdbcType()))) {
                throw new IllegalArgumentException();
            }
        }
        return List.copyOf(permitted);
    }

    /**
     * Requires exactly one column with this name whose JDBC type is DATE.
     */
    static void requireDate(List<Field> fields, String name) {
        List<Field> matches = fields.stream().filter(field -> field.name().equals(name)).toList();
        if (matches.size() != 1 || matches.getFirst().jdbcType() != Types.DATE) {
            throw new IllegalArgumentException("TIME_BUCKET_REQUIRES_DATE");
        }
    }

    /**
     * Only measures whose alias appears among the comparison outputs are checked. Counts are
     * allowed on any column, and every other aggregate needs exactly one numeric column.
     */
    static void requireComparisonMeasures(List<Field> fields, List<AnalyticsQuery.Measure> measures,
                                          AnalyticsQuery.PeriodComparison comparison) {
        if (comparison == null) {
            return;
        }
        if (comparison.outputs() == null) {
            throw new IllegalArgumentException("PERIOD_COMPARISON_MEASURE_INVALID");
        }
        HashSet<String> compared = new HashSet<>();
        comparison.outputs().forEach(output -> compared.add(output.measureAlias()));
        for (AnalyticsQuery.Measure measure : measures) {
            if (!compared.contains(measure.alias())) {
                continue;
            }
            if (Set.of("COUNT", "COUNT_DISTINCT").contains(measure.aggregate())) {
                continue;
            }
            List<Field> actual = fields.stream().filter(f -> f.name().equals(measure.field())).toList();
            if (actual.size() != 1 || !NUMERIC.contains(actual.getFirst().jdbcType())) {
                throw new IllegalArgumentException("PERIOD_COMPARISON_REQUIRES_NUMERIC");
            }
        }
    }

    /**
     * Normalises a type name for comparison: it upper-cases, drops everything from the first space
     * or parenthesis, and folds known aliases. For example, "decimal(10,2) unsigned" becomes
     * "DECIMAL", "DECIMALV3(9,2)" becomes "DECIMAL", and "text" becomes "VARCHAR".
     */
    private static String type(String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        String base = value.toUpperCase(Locale.ROOT).replaceAll("[ (].*", "");
        return switch (base) {
            case "INT4", "INTEGER" -> "INT";
            case "TEXT", "CHARACTER", "STRING" -> "VARCHAR";
            case "NUMERIC", "DECIMALV2", "DECIMALV3" -> "DECIMAL";
            case "DATETIMEV2" -> "DATETIME";
            default -> base;
        };
    }

    /**
     * Hive columns come from DatabaseMetaData. Other sources are browsed through the shared object
     * browser with a COLUMN request, with MariaDB using the MySQL adapter. For Doris, the driver's
     * view is then refined from information_schema.
     */
    static List<Field> fields(Connection c, DataSourceView source,
                              NativeMetadataBiDirectory.Target target, String schema) throws SQLException {
        if ("HIVE".equals(source.type())) {
            return hiveFields(c, target);
        }
        DataSourceObjectRequest request = new DataSourceObjectRequest("COLUMN", source.databaseName(), schema,
                target.table(), null, 1, 100, 100);
        String adapter = "MARIADB".equals(source.type()) ? "MYSQL" : source.type();
        DataSourceObjectJdbc.browse(c, adapter, source.databaseName(), request);
        List<Field> driverFields = DataSourceObjectJdbc.fields(c, adapter, request).stream()
                .map(f -> { DataSourceObjects.Column v = f.view(); return new Field(v.name(), v.nativeType(), f.jdbcType(), v.precision(),
                        v.scale(), v.nullable(), v.masked()); })
                .toList();
        return "DORIS".equals(source.type()) ? dorisFields(c, target, driverFields) : driverFields;
    }

    /**
     * Rebuilds Doris columns from information_schema to get the declared column type, precision,
     * scale and nullability. The JDBC type and masked flag are kept from the driver. Every row
     * must name a driver column once, with the exact database and table and a compatible type.
     * Together the rows must cover every driver column, or the structure counts as changed.
     */
    static List<Field> dorisFields(Connection c, NativeMetadataBiDirectory.Target target,
                                   List<Field> driver) throws SQLException {
        HashMap<String, Field> byName = new HashMap<>();
        driver.forEach(f -> { if (byName.put(f.name(), f) != null) throw new IllegalArgumentException(); });
        ArrayList<Field> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        try (PreparedStatement statement = c.prepareStatement("""
                SELECT table_schema,table_name,column_name,column_type,numeric_precision,numeric_scale,is_nullable
                FROM information_schema.columns WHERE table_schema=? AND table_name=? ORDER BY ordinal_position
                LIMIT 501""")) {
            statement.setString(1, target.database());
            statement.setString(2, target.table());
            statement.setQueryTimeout(5);
            statement.setMaxRows(501);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    if (result.size() >= 500 || !target.database().equals(rows.getString(1))
                            || !target.table().equals(rows.getString(2))) {
                        throw new SQLException("NATIVE_BI_STRUCTURE_CHANGED");
                    }
                    String name = rows.getString(3);
                    String nativeType = rows.getString(4);
                    String nullable = rows.getString(7);
                    Field field = byName.get(name);
                    if (field == null || !seen.add(name) || nativeType == null
                            || !nativeType.matches("[A-Za-z0-9_ () ,]{1,128}")
                            || !type(nativeType).equals(type(field.nativeType()))) {
                        throw new SQLException("NATIVE_BI_STRUCTURE_CHANGED");
                    }
                    int precision = rows.getInt(5);
                    // getInt returns 0 for SQL NULL, so wasNull tells a real zero from a missing
                    // precision or scale.
                    Integer p = rows.wasNull() ? null : precision;
                    int scale = rows.getInt(6);
                    Integer s = rows.wasNull() ? null : scale;
                    // Only "YES" and "NO" map to a nullability. Any other value leaves it unknown
                    // (null).
                    Boolean n = "YES".equals(nullable) ? Boolean.TRUE : "NO".equals(nullable) ? Boolean.FALSE : null;
                    result.add(new Field(name, nativeType, field.jdbcType(), p, s, n, field.masked()));
                }
            }
        }
        if (result.isEmpty() || !seen.equals(byName.keySet())) {
            throw new SQLException("NATIVE_BI_STRUCTURE_CHANGED");
        }
        return List.copyOf(result);
    }

    /**
     * Confirms that exactly one table or view matches the exact database and table names, then
     * collects that table's columns. At most 2000 metadata rows are scanned and at most 500
     * columns accepted. The result is sorted by column name, so its order does not depend on the
     * driver's row order.
     */
    private static List<Field> hiveFields(Connection c, NativeMetadataBiDirectory.Target target) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        List<Field> fields = new ArrayList<>();
        String escape = md.getSearchStringEscape();
        // The escaper below needs a single-character escape string.
        if (escape == null || escape.length() != 1) {
            throw new SQLException();
        }
        String database = escaped(target.database(), escape);
        String table = escaped(target.table(), escape);
        int matches = 0;
        try (ResultSet rows = md.getTables(null, database, table, new String[]{"TABLE", "VIEW"})) {
            while (rows.next()) {
                // Names are compared exactly, so rows the pattern search returns for other names
                // are not counted.
                if (target.database().equals(rows.getString("TABLE_SCHEM")) && target.table().equals(rows.getString("TABLE_NAME"))) {
                    matches++;
                }
            }
        }
        if (matches != 1) {
            throw new SQLException();
        }
        try (ResultSet rows = md.getColumns(null, database, table, "%")) {
            int count = 0;
            while (rows.next()) {
                if (++count > 2000) {
                    throw new SQLException();
                }
                if (target.database().equals(rows.getString("TABLE_SCHEM")) && target.table().equals(rows.getString("TABLE_NAME"))) {
                    if (fields.size() >= 500) {
                        throw new SQLException();
                    }
                    String name = rows.getString("COLUMN_NAME");
                    int jdbcType = rows.getInt("DATA_TYPE");
                    int nullable = rows.getInt("NULLABLE");
                    fields.add(new Field(name, rows.getString("TYPE_NAME"), jdbcType, integer(rows, "COLUMN_SIZE"),
                            integer(rows, "DECIMAL_DIGITS"),
                            nullable == DatabaseMetaData.columnNullableUnknown ? null : nullable == DatabaseMetaData.columnNullable,
                            DataSourceObjectJdbc.masked(name, jdbcType)));
                }
            }
        }
        if (fields.isEmpty()) {
            throw new SQLException();
        }
        return fields.stream().sorted(Comparator.comparing(Field::name)).toList();
    }

    // Escapes the metadata search pattern so that names match literally.
    private static String escaped(String value, String escape) {
        // The escape character is doubled first so the escapes added for '_' and '%' are not
        // escaped again. With "\", "a_b" becomes "a\_b".
        return value.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Returns null instead of 0 when the column is SQL NULL.
     */
    private static Integer integer(ResultSet rows, String column) throws SQLException {
        int value = rows.getInt(column);
        return rows.wasNull() ? null : value;
    }

    /**
     * Runs the compiled SQL with no masks.
     */
    static AnalyticsQuery.Result rows(Connection connection, AnalyticsSqlCompiler.Compiled sql) throws SQLException {
        return rows(connection, sql, List.of());
    }

    /**
     * Runs the compiled SQL with masks but no execution handle.
     */
    static AnalyticsQuery.Result rows(Connection connection, AnalyticsSqlCompiler.Compiled sql,
                                      List<NativeQueryPolicyApi.Mask> masks) throws SQLException {
        return rows(connection, sql, masks, null);
    }

    static AnalyticsQuery.Result rows(Connection connection, AnalyticsSqlCompiler.Compiled sql,
                                      List<NativeQueryPolicyApi.Mask> masks,
                                      AnalyticsExecution execution) throws SQLException {
        // Uses the system monotonic clock. The next overload accepts another clock.
        return rows(connection, sql, masks, execution, System::nanoTime);
    }

    static AnalyticsQuery.Result rows(Connection connection, AnalyticsSqlCompiler.Compiled sql,
                                      List<NativeQueryPolicyApi.Mask> masks,
                                      AnalyticsExecution execution, LongSupplier nanoClock) throws SQLException {
        // Each mask is validated and keyed by output column label. Two masks for the same column
        // are rejected.
        Map<String, NativeQueryPolicyApi.Mask> outputMasks = new HashMap<>();
        masks.forEach(mask -> {
            DataSourceBiQueryPolicy.validate(mask);
            if (outputMasks.put(mask.field(), mask) != null) {
                throw new IllegalArgumentException();
            }
        });
        try (PreparedStatement statement = connection.prepareStatement(sql.sql());
             NativeQueryCancellation cancellation = NativeQueryCancellation.watch(execution, statement)) {
            // This one budget sets the driver timeout, drives the deadline watcher, and is
            // reported in the result.
            int seconds = SqlExecutionBudget.seconds(sql.maxExecutionSeconds());
            statement.setQueryTimeout(seconds);
            // One row beyond the limit is requested so truncation can be detected. With a limit of
            // 100, up to 101 rows are fetched, and the 101st sets truncated without being kept.
            statement.setMaxRows(sql.limit() + 1);
            statement.setFetchSize(Math.min(sql.limit() + 1, 100));
            // Parameters are bound as strings in compile order, with JDBC's 1-based indexes.
            for (int i = 0; i < sql.parameters().size(); i++) {
                statement.setString(i + 1, sql.parameters().get(i));
            }
            List<Map<String, String>> rows = new ArrayList<>();
            long bytes = 0;
            boolean truncated = false;
            long elapsed;
            try (SqlExecutionDeadline deadline = SqlExecutionDeadline.watch(statement, seconds, nanoClock)) {
                deadline.start();
                try (ResultSet result = statement.executeQuery()) {
                    deadline.check();
                    // The result must have exactly the compiled columns, with the same labels in
                    // the same order. Labels are later used as row keys and mask keys.
                    if (result.getMetaData().getColumnCount() != sql.columns().size()) {
                        throw new SQLException();
                    }
                    for (int i = 0; i < sql.columns().size(); i++) {
                        if (!sql.columns().get(i).equals(result.getMetaData().getColumnLabel(i + 1))) {
                            throw new SQLException();
                        }
                    }
                    while (result.next()) {
                        deadline.check();
                        // An interrupted thread cancels the running statement and fails the query.
                        if (Thread.currentThread().isInterrupted()) {
                            statement.cancel();
                            throw new SQLException();
                        }
                        if (rows.size() >= sql.limit()) {
                            truncated = true;
                            break;
                        }
                        Map<String, String> row = new LinkedHashMap<>();
                        for (int i = 0; i < sql.columns().size(); i++) {
                            deadline.check();
                            String value = result.getString(i + 1);
                            if (value != null) {
                                // A single value over 1,000,000 characters fails. Separately, the
                                // running UTF-8 byte total across all rows is capped at 2,000,000,
                                // which also cancels the statement.
                                if (value.length() > 1_000_000) {
                                    throw new SQLException();
                                }
                                bytes += value.getBytes(StandardCharsets.UTF_8).length;
                            }
                            if (bytes > 2_000_000) {
                                statement.cancel();
                                throw new SQLException();
                            }
                            row.put(sql.columns().get(i), value);
                        }
                        rows.add(Collections.unmodifiableMap(row));
                    }
                    // Elapsed time is taken only when the whole result was read without error.
                    elapsed = deadline.successfulMillis();
                } catch (SQLException error) {
                    // Any SQL failure inside the deadline scope is passed through the deadline
                    // before it is rethrown, so a timeout can be reported as such.
                    throw deadline.failure(error);
                }
            }
            // Cancellation is checked before masking and again before returning. A cancel that
            // arrives while masking still aborts the query.
            cancellation.check();
            List<Map<String, String>> protectedRows = new ArrayList<>();
            // Masks apply after reading, so the byte budget counts raw values. Columns without a
            // mask keep their raw value.
            for (Map<String, String> row : rows) {
                LinkedHashMap<String, String> values = new LinkedHashMap<>();
                row.forEach((field, raw) -> values.put(field,
                        DataSourceBiQueryPolicy.protect(raw, outputMasks.get(field))));
                protectedRows.add(Collections.unmodifiableMap(values));
            }
            cancellation.check();
            // Returns a successful result that carries the compiled time bucket, comparison and
            // relative window, along with the time budget in seconds.
            return new AnalyticsQuery.Result("SUCCEEDED", sql.columns(), List.copyOf(protectedRows), truncated,
                    LocalDateTime.now(), null, elapsed, sql.timeBucket(), null, sql.comparison(), sql.relativeWindow(),
                    seconds);
        }
    }

}
