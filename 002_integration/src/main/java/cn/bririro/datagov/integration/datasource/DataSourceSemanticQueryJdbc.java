/*
 * Runs a semantic query on a MySQL or MariaDB connection after checking the live source against
 * what the plan needs. read first loads each table's field metadata and checks date, measure and
 * permitted-column requirements. For every join it checks that the dimension keys form a unique
 * key in both the scanned target and live index metadata, with matching integer types. Only then
 * does it compile through DataSourceSemanticPlan and fetch rows. Afterwards it reloads field
 * metadata and unique keys and compares them with the first snapshot, failing if anything changed.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceSemanticQueryApi;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 单数据源语义查询执行：单条 SELECT、源端唯一键与列契约复核。
 */
final class DataSourceSemanticQueryJdbc {
    /**
     * Throws IllegalArgumentException for an unsupported engine or a failed check, and
     * SQLException when the source changed during the read; the result is returned only after the
     * second snapshot matches.
     */
    static AnalyticsQuery.Result read(
            Connection connection,
            DataSourceView source,
            DataSourceSemanticQueryApi.Query query,
            List<DataSourceSemanticPlan.Scope> scopes
    ) throws SQLException {
        if (!Set.of("MYSQL", "MARIADB").contains(source.type())) {
            throw new IllegalArgumentException("SEMANTIC_ENGINE_UNSUPPORTED");
        }
        // Snapshots are keyed by alias for the join type checks and the comparison after the
        // query.
        var fieldsByAlias = new LinkedHashMap<String, List<DataSourceBiQueryJdbc.Field>>();
        var keysByAlias = new LinkedHashMap<String, List<List<String>>>();
        for (var scope : scopes) {
            var fields = DataSourceBiQueryJdbc.fields(
                    connection,
                    source,
                    scope.target(),
                    null
            );
            fieldsByAlias.put(scope.table().alias(), fields);
            // These are the query fields read from this table; a time bucket or relative window
            // field resolves to its physical column, which requireDate checks.
            var types = query.fields().stream()
                    .filter(field -> field.tableAlias().equals(scope.table().alias()))
                    .toList();
            if (query.plan().timeBucket() != null) {
                types.stream()
                        .filter(field -> field.name().equals(query.plan().timeBucket().field()))
                        .forEach(field -> DataSourceBiQueryJdbc.requireDate(fields, field.column()));
            }
            if (query.plan().relativeWindow() != null) {
                types.stream()
                        .filter(field -> field.name().equals(query.plan().relativeWindow().field()))
                        .forEach(field -> DataSourceBiQueryJdbc.requireDate(fields, field.column()));
            }
            // Plan measures name output fields; here they are rewritten to this table's physical
            // columns so the comparison check sees real column types, and measures on other
            // tables' fields are left out.
            var measures = query.plan().measures().stream()
                    .flatMap(measure -> types.stream()
                            .filter(field -> field.name().equals(measure.field()))
                            .map(field -> new AnalyticsQuery.Measure(
                                    field.column(),
                                    measure.aggregate(),
                                    measure.alias()
                            )))
                    .toList();
            DataSourceBiQueryJdbc.requireComparisonMeasures(
                    fields,
                    measures,
                    query.plan().comparison()
            );
            // The type plan covers every allowed column plus the filter columns, and permitted
            // returns the usable subset; every column this query touches must be in that subset.
            var typeColumns = new LinkedHashSet<>(scope.table().allowedColumns());
            scope.policy().filters().forEach(filter -> typeColumns.add(filter.field()));
            var typePlan = new AnalyticsQuery.Plan(List.copyOf(typeColumns), List.of(),
                    measures, List.of(), List.of(), 1);
            var allowed = DataSourceBiQueryJdbc.permitted(scope.target(), fields,
                    List.copyOf(typeColumns), typePlan);
            var needed = new LinkedHashSet<String>();
            types.forEach(field -> needed.add(field.column()));
            scope.policy().filters().forEach(filter -> needed.add(filter.field()));
            // Join key columns count as needed on the fact side and on the matching dimension
            // side.
            for (var join : query.joins()) {
                for (var key : join.keys()) {
                    if (scope.table().alias().equals(query.tables().getFirst().alias())) {
                        needed.add(key.factField());
                    }
                    if (scope.table().alias().equals(join.dimensionAlias())) {
                        needed.add(key.dimensionField());
                    }
                }
            }
            if (!allowed.containsAll(needed)) {
                throw DataSourceSemanticPlan.invalid();
            }
        }

        // The stored target and live index metadata must both list the dimension key set as a
        // unique key, and each key pair must pass requireJoinType.
        for (var join : query.joins()) {
            var dimensionScope = scopes.stream()
                    .filter(scope -> scope.table().alias().equals(join.dimensionAlias()))
                    .findFirst()
                    .orElseThrow();
            var fields = join.keys().stream()
                    .map(DataSourceSemanticQueryApi.Key::dimensionField)
                    .toList();
            var liveKeys = uniqueKeys(connection,
                    dimensionScope.target().database(), dimensionScope.target().table());
            // Live keys are stored so the recheck after reading compares against the same
            // snapshot.
            keysByAlias.put(join.dimensionAlias(), liveKeys);
            requireUnique(fields, dimensionScope.target().uniqueKeys(), liveKeys);
            for (var key : join.keys()) {
                requireJoinType(
                        fieldsByAlias.get(query.tables().getFirst().alias()), key.factField(),
                        fieldsByAlias.get(join.dimensionAlias()), key.dimensionField());
            }
        }
        // Compilation happens only after the live checks; compile repeats validate.
        var compiled = DataSourceSemanticPlan.compile(query, scopes);
        var result = DataSourceBiQueryJdbc.rows(
                connection,
                compiled.query(),
                compiled.masks(),
                query.execution()
        );
        // Recheck after reading: any change in fields, or in unique keys of a joined dimension,
        // discards the result.
        for (var scope : scopes) {
            var current = DataSourceBiQueryJdbc.fields(connection, source, scope.target(), null);
            if (!fieldsByAlias.get(scope.table().alias()).equals(current)
                    || (keysByAlias.containsKey(scope.table().alias())
                    && !keysByAlias.get(scope.table().alias()).equals(
                    uniqueKeys(connection,
                            scope.target().database(), scope.target().table())))) {
                throw new SQLException("SEMANTIC_SOURCE_CHANGED");
            }
        }
        return result;
    }

    /**
     * Matching uses set equality with equal size, so expected [a,b] matches key [b,a] but not
     * [a,b,c] or [a]; a null list fails.
     */
    static void requireUnique(
            List<String> expected,
            List<List<String>> scanned,
            List<List<String>> live
    ) {
        var fields = new HashSet<>(expected);
        if (scanned == null || live == null
                || scanned.stream().noneMatch(key -> key.size() == fields.size()
                && new HashSet<>(key).equals(fields))
                || live.stream().noneMatch(key -> key.size() == fields.size()
                && new HashSet<>(key).equals(fields))) {
            throw new IllegalArgumentException("SEMANTIC_UNIQUE_KEY_UNCONFIRMED");
        }
    }

    /**
     * Both columns must appear in the live fields. The fact column must be TINYINT, SMALLINT,
     * INTEGER or BIGINT, and both sides must agree in JDBC type, native type, precision and scale,
     * so INTEGER joined to BIGINT is rejected.
     */
    static void requireJoinType(
            List<DataSourceBiQueryJdbc.Field> factFields,
            String factField,
            List<DataSourceBiQueryJdbc.Field> dimensionFields,
            String dimensionField
    ) {
        var fact = factFields.stream()
                .filter(field -> field.name().equals(factField))
                .findFirst()
                .orElseThrow(DataSourceSemanticPlan::invalid);
        var dimension = dimensionFields.stream()
                .filter(field -> field.name().equals(dimensionField))
                .findFirst()
                .orElseThrow(DataSourceSemanticPlan::invalid);
        if (!Set.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT)
                .contains(fact.jdbcType())
                || fact.jdbcType() != dimension.jdbcType()
                || !Objects.equals(fact.nativeType(), dimension.nativeType())
                || !Objects.equals(fact.precision(), dimension.precision())
                || !Objects.equals(fact.scale(), dimension.scale())) {
            throw new IllegalArgumentException("SEMANTIC_JOIN_KEY_TYPE_UNSUPPORTED");
        }
    }

    /**
     * Returns one column list per qualifying unique index, ordered by ORDINAL_POSITION, with
     * indexes sorted by name so that equal metadata yields equal lists for the comparison in read.
     */
    static List<List<String>> uniqueKeys(
            Connection connection,
            String database,
            String table
    ) throws SQLException {
        var indexes = new TreeMap<String, SortedMap<Integer, String>>();
        var metadata = connection.getMetaData();
        var scanned = 0;
        // NON_UNIQUE 为 SQL NULL 时 getBoolean 返回 false，需用 wasNull 排除。
        try (var rows = metadata.getIndexInfo(database, null, table, true, false)) {
            while (rows.next()) {
                // More than 10,000 index rows aborts the scan.
                if (++scanned > 10_000) {
                    throw new SQLException();
                }
                // Skips rows of other catalogs or tables, non-unique indexes and statistics rows.
                if (!database.equals(rows.getString("TABLE_CAT"))
                        || !table.equals(rows.getString("TABLE_NAME"))
                        || rows.getBoolean("NON_UNIQUE")
                        || rows.wasNull()
                        || rows.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                // A filtered index enforces uniqueness only on rows matching its condition, so it
                // is not counted.
                var condition = rows.getString("FILTER_CONDITION");
                if (condition != null && !condition.isBlank()) {
                    continue;
                }
                var index = rows.getString("INDEX_NAME");
                var column = rows.getString("COLUMN_NAME");
                var position = rows.getInt("ORDINAL_POSITION");
                // Positions must lie within 1–16, and no position may repeat within an index.
                if (index == null || column == null || position < 1 || position > 16) {
                    throw new SQLException();
                }
                var columns = indexes.computeIfAbsent(index, ignored -> new TreeMap<>());
                if (columns.putIfAbsent(position, column) != null) {
                    throw new SQLException();
                }
            }
        }
        var result = new ArrayList<List<String>>();
        for (var columns : indexes.values()) {
            // Positions must be contiguous from 1; for example {1,3} has size 2 and lacks position
            // 2, so it throws.
            for (var position = 1; position <= columns.size(); position++) {
                if (!columns.containsKey(position)) {
                    throw new SQLException();
                }
            }
            result.add(List.copyOf(columns.values()));
        }
        return List.copyOf(result);
    }
}
