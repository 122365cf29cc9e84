/*
 * Validates a semantic query over one to five tables of an external MySQL-compatible source and
 * compiles it into one read-only SQL statement with positional parameters. validate checks the
 * shape, identifiers and join keys, and checks that the plan compiles against the semantic field
 * names. compile runs validate first. Then, for each Scope, it checks the policy decision and
 * compiles the table into a derived subquery over only the columns it needs. It joins these
 * subqueries from the first (fact) table and splices the joined relation into the outer SQL
 * compiled from the plan. Each decision's masks are renamed to the output field names and returned
 * with the SQL.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.governance.api.nativemetadata.NativeMetadataBiDirectory;
import cn.bririro.datagov.governance.api.nativemetadata.NativeQueryPolicyApi;
import cn.bririro.datagov.integration.api.datasource.DataSourceSemanticQueryApi;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.tablefile.AnalyticsSqlCompiler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 外部 MySQL-compatible 源的确定性语义规划与单条只读 SQL 编译。
 */
final class DataSourceSemanticPlan {
    /**
     * Binds one requested table to its metadata target and to the policy decision for the caller;
     * compile needs exactly one per table.
     */
    record Scope(DataSourceSemanticQueryApi.Table table,
                 NativeMetadataBiDirectory.Target target,
                 NativeQueryPolicyApi.Decision policy) {
    }

    record Compiled(AnalyticsSqlCompiler.Compiled query,
                    List<NativeQueryPolicyApi.Mask> masks) {
    }

    static void validate(DataSourceSemanticQueryApi.Query query) {
        if (query == null
                || query.actorId() <= 0
                || query.departmentId() <= 0
                || !Set.of("SELECT", "EXPORT").contains(Objects.toString(query.action(), ""))
                || query.plan() == null) {
            throw invalid();
        }
        // Limits are 1–5 tables, 0–4 joins and 1–200 fields; list rejects a null list and null
        // elements.
        var tables = list(query.tables(), 1, 5);
        var joins = list(query.joins(), 0, 4);
        var fields = list(query.fields(), 1, 200);
        // The first table is the fact table and every other table must be joined once, so three
        // tables need exactly two joins.
        if (joins.size() != tables.size() - 1) {
            throw invalid();
        }
        var aliases = new HashSet<String>();
        var tableIds = new HashSet<String>();
        var fieldNames = new HashSet<String>();
        for (var table : tables) {
            // Aliases must be identifiers, unique within the query. Table ids must be lowercase
            // hyphenated UUID text and may not repeat, so one table cannot appear under two
            // aliases.
            if (!aliases.add(identifier(table.alias()))
                    || table.tableId() == null
                    || !table.tableId().matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                    || !tableIds.add(table.tableId())) {
                throw invalid();
            }
            // Each table exposes 1–500 distinct identifier columns, and later checks accept only
            // columns from this list.
            var allowed = list(table.allowedColumns(), 1, 500);
            if (new HashSet<>(allowed).size() != allowed.size()) {
                throw invalid();
            }
            allowed.forEach(DataSourceSemanticPlan::identifier);
        }
        var joined = new HashSet<String>();
        var fact = tables.getFirst();
        // Every join goes from the fact table to a dimension; a dimension may be joined only once
        // and never under the fact alias.
        for (var join : joins) {
            if (!Set.of("LEFT", "INNER").contains(Objects.toString(join.type(), ""))
                    || fact.alias().equals(join.dimensionAlias())
                    || !joined.add(join.dimensionAlias())) {
                throw invalid();
            }
            var dimension = tables.stream()
                    .filter(table -> table.alias().equals(join.dimensionAlias()))
                    .findFirst()
                    .orElseThrow(DataSourceSemanticPlan::invalid);
            // A join has 1–8 key pairs, and no column repeats on either side, so two pairs never
            // share a fact or dimension column.
            var keys = list(join.keys(), 1, 8);
            if (keys.stream().map(DataSourceSemanticQueryApi.Key::dimensionField).distinct().count() != keys.size()
                    || keys.stream().map(DataSourceSemanticQueryApi.Key::factField).distinct().count() != keys.size()) {
                throw invalid();
            }
            for (var key : keys) {
                if (!fact.allowedColumns().contains(key.factField())
                        || !dimension.allowedColumns().contains(key.dimensionField())) {
                    throw invalid();
                }
            }
        }
        // Output field names must be unique identifiers because they become result column aliases
        // and are the names the plan refers to.
        for (var field : fields) {
            if (!fieldNames.add(identifier(field.name()))) {
                throw invalid();
            }
            var table = tables.stream().filter(item -> item.alias().equals(field.tableAlias()))
                    .findFirst()
                    .orElseThrow(DataSourceSemanticPlan::invalid);
            if (!table.allowedColumns().contains(field.column())) {
                throw invalid();
            }
        }
        // 复用既有分析器校验 plan 能在语义字段上编译。
        AnalyticsSqlCompiler.compileForSource(query.plan(), List.copyOf(fieldNames), "MYSQL",
                "semantic_internal", null, "relation_internal");
    }

    /**
     * Fails with SEMANTIC_PLAN_INVALID, or PROTECTED_JOIN_KEY_DENIED for a masked join key; the
     * returned parameters follow the placeholder order built below.
     */
    static Compiled compile(DataSourceSemanticQueryApi.Query query, List<Scope> scopes) {
        validate(query);
        // Equal counts, the membership test and unique aliases below together mean each table gets
        // exactly one scope.
        if (scopes.size() != query.tables().size()) {
            throw invalid();
        }
        var scopeByAlias = new LinkedHashMap<String, Scope>();
        var masks = new ArrayList<NativeQueryPolicyApi.Mask>();
        var parameters = new ArrayList<String>();
        var derived = new LinkedHashMap<String, String>();
        for (var scope : scopes) {
            var table = scope.table();
            var target = scope.target();
            var decision = scope.policy();
            // The scope's target must describe the same table id, and the decision may grant only
            // columns the table allows.
            if (!query.tables().contains(table)
                    || !table.tableId().equals(target.tableId())
                    || scopeByAlias.put(table.alias(), scope) != null
                    || decision == null
                    || decision.columns() == null
                    || !table.allowedColumns().containsAll(decision.columns())) {
                throw invalid();
            }
            // Required columns are the ones the result reads from this table plus its join key
            // columns; the decision must grant all of them.
            var required = new LinkedHashSet<String>();
            query.fields().stream().filter(field -> field.tableAlias().equals(table.alias()))
                    .forEach(field -> required.add(field.column()));
            for (var join : query.joins()) {
                for (var key : join.keys()) {
                    if (query.tables().getFirst().alias().equals(table.alias())) {
                        required.add(key.factField());
                    }
                    if (join.dimensionAlias().equals(table.alias())) {
                        required.add(key.dimensionField());
                    }
                }
            }
            if (!decision.columns().containsAll(required)) {
                throw invalid();
            }
            var protectedFields = new HashSet<String>();
            // Each mask is validated, and at most one mask may protect a given column.
            decision.masks().forEach(mask -> {
                DataSourceBiQueryPolicy.validate(mask);
                if (!protectedFields.add(mask.field())) {
                    throw invalid();
                }
            });
            // A masked column may not be used as a join key on either the fact side or the
            // dimension side.
            for (var join : query.joins()) {
                for (var key : join.keys()) {
                    if (table.alias().equals(query.tables().getFirst().alias())
                            && protectedFields.contains(key.factField())
                            || table.alias().equals(join.dimensionAlias())
                            && protectedFields.contains(key.dimensionField())) {
                        throw new IllegalArgumentException("PROTECTED_JOIN_KEY_DENIED");
                    }
                }
            }
            // Masks are re-keyed from the physical column to each output field that reads it, so a
            // column exposed under two field names yields two masks.
            for (var field : query.fields()) {
                if (field.tableAlias().equals(table.alias())) {
                    decision.masks().stream()
                            .filter(mask -> mask.field().equals(field.column()))
                            .forEach(mask -> masks.add(new NativeQueryPolicyApi.Mask(field.name(),
                                    mask.strategy(), mask.prefixKeep(), mask.suffixKeep(),
                                    mask.maskCharacter(), mask.replacement())));
                }
            }
            // The subplan projects only the required columns, and guarded derives it under this
            // decision; the decision's filter columns are added to the readable set passed to the
            // compiler.
            var subplan = new AnalyticsQuery.Plan(List.copyOf(required), List.of(), List.of(),
                    List.of(), List.of(), 1);
            var guarded = DataSourceBiQueryPolicy.guarded(subplan, decision);
            var readable = new LinkedHashSet<>(required);
            decision.filters().forEach(filter -> readable.add(filter.field()));
            // Every column read, filters included, must exist among the target's scanned fields.
            var physical = target.fields().stream().map(NativeMetadataBiDirectory.Field::name)
                    .collect(Collectors.toSet());
            if (!physical.containsAll(readable)) {
                throw invalid();
            }
            var compiled = AnalyticsSqlCompiler.compileForSource(guarded, List.copyOf(readable),
                    "MYSQL", target.database(), null, target.table());
            // The compiled subquery must end in " LIMIT 2". That suffix is cut off so the derived
            // table is not row-limited, and any other ending is rejected.
            if (!compiled.sql().endsWith(" LIMIT 2")) {
                throw invalid();
            }
            var sql = compiled.sql().substring(0, compiled.sql().length() - " LIMIT 2".length());
            // The derived table looks like (SELECT …) AS `o`; its parameters are appended in the
            // order the scopes are given.
            derived.put(table.alias(), "(" + sql + ") AS " + quote(table.alias()));
            parameters.addAll(compiled.parameters());
        }

        // This decision names every output field as a column and carries the collected masks;
        // passing query.plan() through guarded applies its checks to the outer plan, and the
        // returned plan is not kept.
        var globalPolicy = new NativeQueryPolicyApi.Decision("local", "local", "local",
                query.fields().stream().map(DataSourceSemanticQueryApi.Field::name).toList(),
                List.of(), masks, List.of());
        DataSourceBiQueryPolicy.guarded(query.plan(), globalPolicy);
        var fact = query.tables().getFirst().alias();
        // Selects each field as `alias`.`column` AS `name`, for example `o`.`amount` AS `total`,
        // from the fact derived table.
        var relation = new StringBuilder("SELECT ")
                .append(query.fields().stream()
                        .map(field -> quote(field.tableAlias()) + "." + quote(field.column()) + " AS "
                                + quote(field.name()))
                        .collect(Collectors.joining(",")))
                .append(" FROM ").append(derived.get(fact));
        // joins[i] must target tables[i+1], so the emitted JOIN chain follows the table order.
        if (!query.joins().stream().map(DataSourceSemanticQueryApi.Join::dimensionAlias).toList().equals(
                query.tables().subList(1, query.tables().size()).stream()
                        .map(DataSourceSemanticQueryApi.Table::alias)
                        .toList())) {
            throw invalid();
        }
        // Each ON clause ANDs equalities between a fact key column and its dimension key column.
        for (var join : query.joins()) {
            relation.append(" ").append(join.type()).append(" JOIN ")
                    .append(derived.get(join.dimensionAlias())).append(" ON ")
                    .append(join.keys().stream()
                            .map(key -> quote(fact) + "." + quote(key.factField())
                                    + "=" + quote(join.dimensionAlias()) + "."
                                    + quote(key.dimensionField()))
                            .collect(Collectors.joining(" AND ")));
        }
        // The outer SQL is compiled against the placeholder
        // `semantic_internal`.`relation_internal`, which is replaced by the relation further down.
        var compiledOuter = AnalyticsSqlCompiler.compileForSource(query.plan(),
                query.fields().stream().map(DataSourceSemanticQueryApi.Field::name).toList(),
                "MYSQL", "semantic_internal", null, "relation_internal");
        // Pivot totals, a category remainder or a comparison produce outer SQL in which several
        // branches each read the relation.
        var enhanced = query.plan().pivotTotals()
                || query.plan().categoryRemainder() != null
                || query.plan().comparison() != null;
        if (!enhanced) {
            parameters.addAll(compiledOuter.parameters());
        } else {
            // A comparison gives 2 branches and the other enhanced forms give 4. Outer parameters
            // split evenly, and the relation parameters are repeated before each slice. Example: 3
            // relation parameters and 8 outer parameters with 4 branches give slices of 2 and a
            // list of 4×(3+2)=20.
            var branches = query.plan().comparison() != null ? 2 : 4;
            if (compiledOuter.parameters().size() % branches != 0) {
                throw invalid();
            }
            var relationParameters = List.copyOf(parameters);
            parameters.clear();
            var branchSize = compiledOuter.parameters().size() / branches;
            for (var branch = 0; branch < branches; branch++) {
                parameters.addAll(relationParameters);
                parameters.addAll(compiledOuter.parameters().subList(branch * branchSize,
                        (branch + 1) * branchSize));
            }
        }
        // The aliased remaining-source form is replaced first because the generic pattern is its
        // prefix and would otherwise leave a second alias behind. Each occurrence receives a full
        // copy of the relation, which matches the repeated parameters.
        var sql = compiledOuter.sql()
                .replace(" FROM `semantic_internal`.`relation_internal` "
                                + "`__aixun_remaining_source`",
                        " FROM (" + relation + ") AS `__aixun_remaining_source`")
                .replace(" FROM `semantic_internal`.`relation_internal`", " FROM ("
                        + relation + ") AS `semantic_result`");
        // Only the SQL and parameters differ from the outer compile; limit, columns and the other
        // settings are taken from it unchanged.
        return new Compiled(new AnalyticsSqlCompiler.Compiled(sql, List.copyOf(parameters),
                compiledOuter.columns(), compiledOuter.limit(), compiledOuter.timeBucket(),
                compiledOuter.comparison(), compiledOuter.relativeWindow(),
                compiledOuter.maxExecutionSeconds()), List.copyOf(masks));
    }

    /**
     * Returns the same list when its size lies within [min, max] and no element is null.
     */
    static <T> List<T> list(List<T> values, int min, int max) {
        if (values == null || values.size() < min || values.size() > max
                || values.stream().anyMatch(Objects::isNull)) {
            throw invalid();
        }
        return values;
    }

    /**
     * Accepts 1–128 ASCII letters, digits or underscores, not starting with a digit, and returns
     * the value unchanged.
     */
    static String identifier(String value) {
        if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) {
            throw invalid();
        }
        return value;
    }

    /**
     * Backticks cannot appear inside the name because identifier admits only letters, digits and
     * underscores.
     */
    static String quote(String value) {
        return "`" + identifier(value) + "`";
    }

    /**
     * Every validation failure shares this one message, so callers cannot tell which rule failed.
     */
    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("SEMANTIC_PLAN_INVALID");
    }
}
