/*
 * Turns one user SELECT into the pieces needed to copy its result into a Doris table. `prepare`
 * first passes the query through the read-only select policy, then `selectShape` reparses the
 * returned SQL, expands stars from the source table snapshots and forces every projection to carry
 * an accepted alias. It records each alias with the column it came from. `materializationColumns`
 * pairs those aliases with the observed result columns and derives physical names, and
 * `createTableDdl` or `insertSql` then render the final statement. Every rejection is an
 * IllegalArgumentException whose message is an error code.
 */
package cn.bririro.datagov.integration.codedevelopment;

import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService;
import cn.bririro.datagov.integration.api.codedevelopment.CodeResultMaterializationIntegrationService;
import cn.hutool.extra.pinyin.PinyinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.springframework.stereotype.Component;

/**
 * Spring builds this as a bean and supplies the select policy through the single package-private
 * constructor.
 */
@Component
/**
 * 代码结果物化 SQL 边界组件，只允许单个只读 SELECT 转换为受控 DDL 或 INSERT FROM SELECT。
 */
final class CodeResultMaterializationSqlPolicy {
    /**
     * Matches 1 to 128 ASCII characters starting with a letter or underscore. The same limit caps
     * physical column names, and no backtick can pass, so `quote` needs no escaping.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    /**
     * Allowed characters for a non-ASCII alias: Han, ASCII letters and digits, space, underscore,
     * full-width and ASCII parentheses, the 、 mark, slash, dot and hyphen. No quote character is
     * allowed. `isAcceptedAlias` also requires at least one Han code point.
     */
    private static final Pattern SAFE_ALIAS = Pattern.compile(
            "[\\p{IsHan}A-Za-z0-9 _（）()、/.-]{1,128}");
    /**
     * Checked after whitespace is removed and the text is uppercased, so "decimal(10, 2)" becomes
     * "DECIMAL(10,2)" and matches. At most two numeric arguments are allowed.
     */
    private static final Pattern NATIVE_TYPE = Pattern.compile(
            "[A-Z][A-Z0-9]*(?:\\([0-9]+(?:,[0-9]+)?\\))?");
    /**
     * Finds a quoted property pair in a CREATE TABLE text, matching the property name
     * case-insensitively. Group 1 is the name and group 2 is the value, which contains no double
     * quote.
     */
    private static final Pattern REPLICATION_PROPERTY = Pattern.compile(
            "(?i)\\\"(replication_num|replication_allocation)\\\"\\s*=\\s*\\\"([^\\\"]+)\\\"");
    /**
     * One allocation entry has the form "tag.location.<tag>: <count>", with a tag of 1 to 64
     * characters and a count of 1 to 99999. The upper count bound of 32767 is checked in the
     * record.
     */
    private static final Pattern REPLICATION_ALLOCATION = Pattern.compile(
            "tag\\.location\\.([A-Za-z0-9_-]{1,64})\\s*:\\s*([1-9][0-9]{0,4})");

    /**
     * Used both for the first validation of the query and for building the JDBC URL.
     */
    private final CodeDevelopmentSqlPolicy selectPolicy;

    CodeResultMaterializationSqlPolicy(CodeDevelopmentSqlPolicy selectPolicy) {
        this.selectPolicy = selectPolicy;
    }

    /**
     * 校验单个只读 SELECT，输出安全的结果别名和服务端绑定参数。
     */
    Prepared prepare(
            String requestId,
            long userId,
            CodeResultMaterializationIntegrationService.ConnectionProfile connection,
            String sql,
            String allowlistSha,
            List<CodeResultMaterializationIntegrationService.ParameterBinding> bindings,
            List<CodeResultMaterializationIntegrationService.SourceTable> sources,
            int timeoutSeconds) {
        // Repackages the request as a Doris debug command. Each distinct catalog and namespace
        // pair of the sources becomes a query namespace, and each source becomes one allowed
        // table. The two fixed numbers and the timeout are passed through unchanged.
        CodeDevelopmentIntegrationService.DebugCommand command =
                new CodeDevelopmentIntegrationService.DebugCommand(
                        requestId,
                        userId,
                        new CodeDevelopmentIntegrationService.ConnectionProfile(
                                CodeDevelopmentIntegrationService.EngineType.DORIS,
                                connection.endpointHost(),
                                connection.endpointPort(),
                                connection.serviceAccount(),
                                connection.secretRef(),
                                connection.tlsEnabled(),
                                true,
                                sources.stream()
                                        .map(item -> new CodeDevelopmentIntegrationService.QueryNamespace(
                                                item.catalogName(),
                                                item.namespaceName()))
                                        .distinct()
                                        .toList()),
                        sql,
                        allowlistSha,
                        bindings.stream()
                                .map(item -> new CodeDevelopmentIntegrationService.ParameterBinding(
                                        item.name(),
                                        item.valueType(),
                                        item.value()))
                                .toList(),
                        sources.stream()
                                .map(item -> new CodeDevelopmentIntegrationService.AllowedTable(
                                        item.tableFileId(),
                                        item.catalogName(),
                                        item.namespaceName(),
                                        item.objectName()))
                                .toList(),
                        1,
                        1024L,
                        timeoutSeconds);
        // Everything after this point works on the SQL and bindings returned by the select policy,
        // not on the raw input text.
        CodeDevelopmentSqlPolicy.PreparedSql prepared = selectPolicy.prepare(command);
        // The star expansion and alias checks need the same source snapshots that were allowed
        // above.
        SelectShape shape = selectShape(prepared.sql(), sources);
        // The bindings are converted back to the materialization type. The alias, source and table
        // lists come from the rewritten query, so their positions line up with its select list.
        return new Prepared(
                shape.sql(),
                prepared.bindings().stream()
                        .map(item -> new CodeResultMaterializationIntegrationService.ParameterBinding(
                                item.name(),
                                item.valueType(),
                                item.value()))
                        .toList(),
                shape.aliases(),
                shape.directSources(),
                shape.implicitSourceAliases(),
                shape.referencedTables());
    }

    /**
     * 展开星号并强制用户显式或源表自动展开的安全别名。
     */
    private static SelectShape selectShape(
            String sql,
            List<CodeResultMaterializationIntegrationService.SourceTable> sources) {
        try {
            // A statement that is not a Select fails this cast. The generic catch below turns that
            // into MATERIALIZATION_SELECT_SHAPE_UNSUPPORTED.
            Select select = (Select) CCJSqlParserUtil.parse(sql);
            PlainSelect plain = select.getPlainSelect();
            if (plain == null || plain.getSelectItems() == null || plain.getSelectItems().isEmpty()) {
                throw new IllegalArgumentException("MATERIALIZATION_SELECT_SHAPE_UNSUPPORTED");
            }
            // This list is empty when any FROM item is not a uniquely matched snapshot table. In
            // that case stars are rejected and no projection can inherit a source comment.
            List<QueryTable> queryTables = queryTables(plain, sources);
            List<Projection> projections = expandWildcards(plain.getSelectItems(), queryTables);
            // Writing the expanded items back into the parsed statement makes `select.toString()`
            // render the stars as explicit columns with their aliases.
            plain.setSelectItems(projections.stream().map(Projection::item).toList());
            List<String> aliases = new ArrayList<>(projections.size());
            List<DirectSource> directSources = new ArrayList<>(projections.size());
            List<Boolean> implicitSourceAliases = new ArrayList<>(projections.size());
            projections.forEach(projection -> {
                SelectItem<?> item = projection.item();
                DirectSource directSource = directSource(item.getExpression(), queryTables);
                String alias;
                // A projection without an alias of its own takes the comment of its single source
                // column. The comment is then written into the SQL as a quoted AS alias, so the
                // engine reports that name.
                if (item.getAlias() == null) {
                    alias = sourceComment(directSource, queryTables);
                    if (alias == null) {
                        throw new IllegalArgumentException("MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
                    }
                    item.setAlias(new Alias(quotedAlias(alias), true));
                } else if (item.getAlias().isUseAs()) {
                    alias = normalizeComment(
                            item.getAlias().getUnquotedName(),
                            128,
                            "MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
                } else {
                    throw new IllegalArgumentException("MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
                }
                // Source comments and explicit aliases face the same final test. An alias like
                // "Total Amount" has neither the identifier form nor any Han character, so it
                // fails here.
                if (!isAcceptedAlias(alias)) {
                    throw new IllegalArgumentException("MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
                }
                // The three lists grow together, one entry per projection, and keep the
                // select-list order.
                aliases.add(alias);
                directSources.add(directSource);
                implicitSourceAliases.add(projection.implicitSourceAlias());
            });
            // The referenced tables are collected from the rewritten statement, so they reflect
            // the expanded form.
            return new SelectShape(
                    select.toString(),
                    List.copyOf(aliases),
                    List.copyOf(directSources),
                    List.copyOf(implicitSourceAliases),
                    CodeDevelopmentSqlTables.collect(select, null));
        } catch (IllegalArgumentException exception) {
            // Specific error codes thrown above pass through unchanged. Parser and cast failures
            // collapse into the generic shape error below.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException("MATERIALIZATION_SELECT_SHAPE_UNSUPPORTED");
        }
    }

    /**
     * 按目录快照顺序展开无修饰或有表限定的全列星号。
     */
    private static List<Projection> expandWildcards(
            List<SelectItem<?>> items,
            List<QueryTable> queryTables) {
        List<Projection> projections = new ArrayList<>();
        for (SelectItem<?> item : items) {
            if (!(item.getExpression() instanceof AllColumns wildcard)) {
                // A plain expression counts as implicitly named only when it has no alias. Its
                // final alias is resolved later in `selectShape`.
                projections.add(new Projection(item, item.getAlias() == null));
                continue;
            }
            // A star with its own alias, an EXCEPT list or a REPLACE list cannot be expanded
            // column by column from the snapshot, so it is refused.
            if (item.getAlias() != null
                    || wildcard.getExceptColumns() != null && !wildcard.getExceptColumns().isEmpty()
                    || wildcard.getReplaceExpressions() != null
                            && !wildcard.getReplaceExpressions().isEmpty()) {
                throw new IllegalArgumentException("MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
            }
            // An unqualified star covers every FROM table in order, while `x.*` keeps only the
            // tables whose alias or name matches `x`. When `queryTables` is empty, both cases end
            // in the empty check below.
            List<QueryTable> selectedTables = queryTables;
            if (wildcard instanceof AllTableColumns tableColumns) {
                String requestedTable = tableColumns.getTable().getFullyQualifiedName();
                selectedTables = queryTables.stream()
                        .filter(table -> table.matchesQualifier(requestedTable))
                        .toList();
            }
            if (selectedTables.isEmpty()) {
                throw new IllegalArgumentException("MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
            }
            // Column names that more than one table of an unqualified star carries; a bare name
            // would be ambiguous there.
            Set<String> seenNames = new HashSet<>();
            Set<String> sharedNames = new HashSet<>();
            if (!(wildcard instanceof AllTableColumns) && selectedTables.size() > 1) {
                for (QueryTable table : selectedTables) {
                    table.source().columns().stream()
                            .map(CodeResultMaterializationIntegrationService.SourceColumn::name)
                            .filter(Objects::nonNull)
                            .map(name -> name.toLowerCase(Locale.ROOT))
                            .distinct()
                            .filter(name -> !seenNames.add(name))
                            .forEach(sharedNames::add);
                }
            }
            for (QueryTable table : selectedTables) {
                // A snapshot with no columns gives a star nothing to expand into, so it is
                // rejected rather than producing an empty select list.
                if (table.source().columns().isEmpty()) {
                    throw new IllegalArgumentException("MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
                }
                for (CodeResultMaterializationIntegrationService.SourceColumn column
                        : table.source().columns()) {
                    // Every expanded column needs a valid comment to serve as its alias. One
                    // column without a comment therefore makes the whole star fail.
                    String alias = sourceComment(column.comment());
                    // A qualified star keeps its qualifier on every expanded column. An
                    // unqualified star emits bare column names, except that over a join a name
                    // that several tables carry is qualified with its table alias or name, so the
                    // engine does not reject it as ambiguous. Such a column still takes its
                    // physical name from its alias, like the bare columns of that star.
                    boolean shared = column.name() != null
                            && sharedNames.contains(column.name().toLowerCase(Locale.ROOT));
                    Column expression = wildcard instanceof AllTableColumns tableColumns
                            ? new Column(tableColumns.getTable(), column.name())
                            : shared
                                    ? new Column(new Table(table.alias() != null
                                            ? table.alias()
                                            : table.source().objectName()), column.name())
                                    : new Column(column.name());
                    // The implicit flag is false for shared columns. In the a/b example, a.id and
                    // b.id get names derived from their comments, while name and amount are
                    // flagged implicit.
                    projections.add(new Projection(new SelectItem(expression, new Alias(quotedAlias(alias), true)), !shared));
                }
            }
        }
        // The returned list cannot be modified.
        return List.copyOf(projections);
    }

    /**
     * 仅当直接列的源字段注释能稳定映射到唯一结果列时返回该注释。
     */
    private static String sourceComment(
            DirectSource directSource,
            List<QueryTable> queryTables) {
        // Expressions, ambiguous columns and columns from unresolved FROM lists cannot supply a
        // comment.
        if (directSource == null || !directSource.resolved()) {
            return null;
        }
        // Collects the comment of that column from every query table that is the same snapshot
        // table. In a self join such as `FROM t a JOIN t b`, the column is found twice, which
        // gives two comments, so the method returns null and an explicit alias is required.
        List<String> comments = queryTables.stream()
                .filter(table -> equalIdentifier(table.source().catalogName(), directSource.catalogName())
                        && equalIdentifier(table.source().namespaceName(), directSource.namespaceName())
                        && equalIdentifier(table.source().objectName(), directSource.objectName()))
                .flatMap(table -> table.source().columns().stream())
                .filter(column -> equalIdentifier(column.name(), directSource.columnName()))
                .map(CodeResultMaterializationIntegrationService.SourceColumn::comment)
                .filter(value -> value != null && !value.isBlank())
                .toList();
        // Exactly one non-blank comment is required. The comment must still pass the alias rules,
        // and an invalid comment throws instead of returning null.
        return comments.size() == 1 ? sourceComment(comments.getFirst()) : null;
    }

    /**
     * 源字段注释会成为用户可见别名，因此必须通过同一套安全别名校验。
     */
    private static String sourceComment(String value) {
        // Trims the comment and limits it to 128 code points, so the returned value is the trimmed
        // form.
        String alias = normalizeComment(
                value,
                128,
                "MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
        if (!isAcceptedAlias(alias)) {
            throw new IllegalArgumentException("MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
        }
        return alias;
    }

    /** 用 SQL 标准双引号输出别名，内部双引号加倍转义。 */
    private static String quotedAlias(String alias) {
        // Each value goes through `sourceComment` again, so every alias written into the SQL has
        // passed `normalizeComment` and `isAcceptedAlias`. For example, 客户名称 is written as "客户名称"
        // in double quotes.
        return "\"" + sourceComment(alias).replace("\"", "\"\"") + "\"";
    }

    /**
     * 只有所有 FROM 项都是唯一匹配快照的表时，才可安全展开星号。
     */
    private static List<QueryTable> queryTables(
            PlainSelect plain,
            List<CodeResultMaterializationIntegrationService.SourceTable> sources) {
        // The main FROM item comes first, followed by each join's right side in order. Expansion
        // and qualifier matching both follow this order.
        List<FromItem> fromItems = new ArrayList<>();
        fromItems.add(plain.getFromItem());
        if (plain.getJoins() != null) {
            plain.getJoins().forEach(join -> fromItems.add(join.getRightItem()));
        }
        List<QueryTable> result = new ArrayList<>(fromItems.size());
        for (FromItem fromItem : fromItems) {
            // A subquery or any other non-table FROM item makes the whole list empty, not just
            // partial. Nothing in the query can then be matched to a snapshot.
            if (!(fromItem instanceof Table table)) {
                return List.of();
            }
            List<CodeResultMaterializationIntegrationService.SourceTable> matches = sources.stream()
                    .filter(source -> tableMatches(table, source))
                    .toList();
            // A table that matches no snapshot, or more than one, also gives the empty list.
            if (matches.size() != 1) {
                return List.of();
            }
            // The alias is stored unquoted so it can be compared with the qualifier text of
            // columns.
            String alias = table.getAlias() == null ? null : table.getAlias().getUnquotedName();
            result.add(new QueryTable(matches.getFirst(), alias));
        }
        return List.copyOf(result);
    }

    /**
     * 表名只允许数据库、库和对象三段精确匹配，避免两段限定名误展开星号。
     */
    private static boolean tableMatches(
            Table table,
            CodeResultMaterializationIntegrationService.SourceTable source) {
        // All three parts must be present and equal, ignoring case. A missing part compares as
        // unequal, so `db.orders` or `orders` alone never match the snapshot (cat, db, orders),
        // but `CAT.db.orders` does.
        String database = table.getDatabase() == null ? null : table.getDatabase().getDatabaseName();
        return equalIdentifier(database, source.catalogName())
                && equalIdentifier(table.getSchemaName(), source.namespaceName())
                && equalIdentifier(table.getName(), source.objectName());
    }

    /** 只有列、可选表别名和可选 CAST 才能把源字段注释传递给结果列。 */
    private static DirectSource directSource(
            Expression expression,
            List<QueryTable> queryTables) {
        // Only one CAST directly around a column is unwrapped. `CAST(t.amount AS DECIMAL(10,2))`
        // resolves to amount, while `CAST(a + b AS INT)` stays unresolved.
        if (expression instanceof CastExpression cast) {
            if (!(cast.getLeftExpression() instanceof Column)) {
                return DirectSource.unresolved();
            }
            expression = cast.getLeftExpression();
        }
        if (!(expression instanceof Column column)) {
            return DirectSource.unresolved();
        }
        // A column whose name is not a plain ASCII identifier never resolves. Its alias must then
        // come from an explicit AS.
        if (queryTables.isEmpty() || !identifier(column.getColumnName())) {
            return DirectSource.unresolved();
        }
        List<QueryTable> matches;
        Table qualifier = column.getTable();
        // An unqualified column resolves only in a single-table query. Over a join it stays
        // unresolved even if only one table has that column.
        if (qualifier == null || qualifier.getName() == null || qualifier.getName().isBlank()) {
            matches = queryTables.size() == 1 ? queryTables : List.of();
        } else {
            // The qualifier may be an alias, a table name, `db.table` or `cat.db.table`, and it
            // must select exactly one FROM table.
            String fullQualifier = qualifier.getFullyQualifiedName();
            matches = queryTables.stream()
                    .filter(table -> table.matchesQualifier(fullQualifier))
                    .toList();
        }
        if (matches.size() != 1) {
            return DirectSource.unresolved();
        }
        CodeResultMaterializationIntegrationService.SourceTable source = matches.getFirst().source();
        // The table parts come from the snapshot, while the column name is kept as written in the
        // query.
        return new DirectSource(
                source.catalogName(),
                source.namespaceName(),
                source.objectName(),
                column.getColumnName());
    }

    /** 标识符按大小写不敏感比较，任一侧为空时不相等。 */
    private static boolean equalIdentifier(String left, String right) {
        // Two nulls are also unequal, so a missing part never matches another missing part.
        return left != null && right != null && left.equalsIgnoreCase(right);
    }

    /**
     * 从快照注释和安全别名派生 Doris 物理列名，保证输出列集合在建表前唯一。
     */
    static List<CodeResultMaterializationIntegrationService.Column> materializationColumns(
            Prepared prepared,
            List<CodeResultMaterializationIntegrationService.Column> observed) {
        // With an empty proven set, every column keeps the nullability that was observed for it.
        return materializationColumns(prepared, observed, Set.of());
    }

    /**
     * 只有被证明非空的直接源列才可收敛到 NOT NULL。
     */
    static List<CodeResultMaterializationIntegrationService.Column> materializationColumns(
            Prepared prepared,
            List<CodeResultMaterializationIntegrationService.Column> observed,
            Set<DirectSource> provenNotNullSources) {
        // The observed result columns must pair one-to-one with the prepared aliases, by position.
        if (prepared == null || observed == null || prepared.aliases().size() != observed.size()) {
            throw new IllegalArgumentException("MATERIALIZATION_OUTPUT_ALIAS_MISMATCH");
        }
        // Names are worked out for the whole list before the loop, because duplicate suffixes
        // depend on the columns that come earlier.
        List<String> names = physicalNames(
                prepared.aliases(),
                prepared.directSources(),
                prepared.implicitSourceAliases());
        List<CodeResultMaterializationIntegrationService.Column> columns = new ArrayList<>(observed.size());
        for (int index = 0; index < observed.size(); index++) {
            CodeResultMaterializationIntegrationService.Column source = observed.get(index);
            String alias = prepared.aliases().get(index);
            // The observed name must equal the alias exactly, including case. This catches a
            // result whose column order or naming differs from the prepared query.
            if (source == null || source.name() == null || !source.name().equals(alias)) {
                throw new IllegalArgumentException("MATERIALIZATION_OUTPUT_ALIAS_MISMATCH");
            }
            // Nullability can only be narrowed here, never widened. The lookup uses record
            // equality on all four name fields of the direct source.
            boolean nullable = source.nullable()
                    && !provenNotNullSources.contains(prepared.directSources().get(index));
            // The alias fills both the source alias and the comment, which
            // `validateMaterializationColumns` requires to be equal.
            columns.add(new CodeResultMaterializationIntegrationService.Column(
                    names.get(index),
                    alias,
                    alias,
                    source.nativeType(),
                    nullable,
                    source.precision(),
                    source.scale()));
        }
        validateMaterializationColumns(columns);
        return List.copyOf(columns);
    }

    /** 预览/建表/插入必须共享同一算法，才能使预览列、动态批量列和 Doris 物理列逐项对应。 */
    static List<String> physicalNames(List<String> aliases) {
        // Accepts 1 to 128 entries, the same limit that `validateColumns` applies to table
        // columns.
        if (aliases == null || aliases.isEmpty() || aliases.size() > 128) {
            throw new IllegalArgumentException("MATERIALIZATION_COLUMNS_INVALID");
        }
        Set<String> used = new LinkedHashSet<>();
        List<String> result = new ArrayList<>(aliases.size());
        for (String alias : aliases) {
            String base = physicalBase(alias);
            String candidate = base;
            // Duplicates are detected ignoring case, and the counter restarts at 1 for every
            // alias. For example, bases khmc, khmc, KHMC become khmc, khmc1 and KHMC2, since KHMC1
            // clashes with khmc1. The base is shortened so the name stays within 128 characters,
            // keeping the first 127 characters before a "1".
            for (int duplicate = 1; !used.add(candidate.toLowerCase(Locale.ROOT)); duplicate++) {
                String suffix = Integer.toString(duplicate);
                candidate = base.substring(0, Math.min(base.length(), 128 - suffix.length())) + suffix;
            }
            result.add(candidate);
        }
        return List.copyOf(result);
    }

    /** 未起别名且可解析的直接列沿用源列名，其余列由别名派生物理列名。 */
    private static List<String> physicalNames(
            List<String> aliases,
            List<DirectSource> directSources,
            List<Boolean> implicitSourceAliases) {
        if (aliases == null || directSources == null || implicitSourceAliases == null
                || aliases.size() != directSources.size()
                || aliases.size() != implicitSourceAliases.size()) {
            throw new IllegalArgumentException("MATERIALIZATION_COLUMNS_INVALID");
        }
        List<String> bases = new ArrayList<>(aliases.size());
        for (int index = 0; index < aliases.size(); index++) {
            DirectSource direct = directSources.get(index);
            // Only a projection with no alias of its own whose column resolves to exactly one
            // snapshot table keeps the source column name. An explicit AS alias, an expression, or
            // an ambiguous column gets a name derived from its alias instead. An unqualified star
            // over a join also falls back to the alias: its bare columns resolve to no table, and
            // the columns it qualifies because several tables carry the name are not implicit.
            bases.add(implicitSourceAliases.get(index)
                    && direct != null
                    && direct.resolved()
                    && identifier(direct.columnName())
                    ? direct.columnName()
                    : physicalBase(aliases.get(index)));
        }
        // Every base is already an identifier, so the public overload returns it unchanged through
        // `physicalBase` and only adds duplicate suffixes.
        return physicalNames(bases);
    }

    /** 纯 ASCII 标识符直接使用；中文别名转为稳定小写拼音首字母。 */
    private static String physicalBase(String alias) {
        String normalized = normalizeComment(
                alias,
                128,
                "MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
        // A plain ASCII identifier alias keeps its own case.
        if (IDENTIFIER.matcher(normalized).matches()) {
            return normalized;
        }
        // Each Chinese character is reduced to the first letter of its pinyin, so 客户名称 becomes
        // khmc, with the case lowered below.
        String pinyin = PinyinUtil.getFirstLetter(normalized, "");
        if (pinyin == null || pinyin.isBlank()) {
            throw new IllegalArgumentException("MATERIALIZATION_PINYIN_INVALID");
        }
        StringBuilder result = new StringBuilder(pinyin.length());
        // Uppercase letters are lowered, and letters, digits and underscore are kept. Whitespace
        // and the punctuation that `SAFE_ALIAS` allows are dropped, and any other character
        // rejects the alias.
        for (int index = 0; index < pinyin.length(); index++) {
            char current = pinyin.charAt(index);
            if (current >= 'A' && current <= 'Z') {
                result.append((char) (current + ('a' - 'A')));
            } else if (current >= 'a' && current <= 'z'
                    || current >= '0' && current <= '9'
                    || current == '_') {
                result.append(current);
            } else if (!Character.isWhitespace(current)
                    && "-（）()、/.".indexOf(current) < 0) {
                throw new IllegalArgumentException("MATERIALIZATION_PINYIN_INVALID");
            }
        }
        // The result can still fail, for example when it starts with a digit. In that case the
        // alias needs rewording and no fallback name is produced.
        if (result.isEmpty() || result.length() > 128 || !identifier(result.toString())) {
            throw new IllegalArgumentException("MATERIALIZATION_PINYIN_INVALID");
        }
        return result.toString();
    }

    /**
     * 接受 ASCII 标识符，或包含汉字且只含安全字符的别名。
     */
    private static boolean isAcceptedAlias(String alias) {
        // Pure ASCII identifiers such as order_id are accepted without any Han character.
        if (IDENTIFIER.matcher(alias).matches()) {
            return true;
        }
        // Otherwise the alias must use only the characters of `SAFE_ALIAS` and include Han text.
        // "金额 (元)" passes, while "Amount (USD)" does not.
        return SAFE_ALIAS.matcher(alias).matches()
                && alias.codePoints().anyMatch(CodeResultMaterializationSqlPolicy::isHan);
    }

    /**
     * 校验目标对象引用和版本，以及新表与已有表各自的约束。
     */
    static void validateTarget(CodeResultMaterializationIntegrationService.Target target) {
        // Checks common to both modes: all three name parts must be identifiers, the layer id must
        // be positive and the layer version must not be negative.
        if (target == null
                || target.mode() == null
                || !identifier(target.catalogName())
                || !identifier(target.namespaceName())
                || !identifier(target.objectName())
                || target.layerId() == null
                || target.layerId() <= 0
                || target.layerVersion() == null
                || target.layerVersion() < 0) {
            throw new IllegalArgumentException("MATERIALIZATION_TARGET_INVALID");
        }
        // A new table must not refer to an existing file, version or columns, and it needs a table
        // comment. A missing or invalid comment throws MATERIALIZATION_TABLE_COMMENT_INVALID from
        // `normalizeComment` before this error code is reached.
        if (target.mode() == CodeResultMaterializationIntegrationService.TargetMode.NEW_TABLE
                && (target.tableFileId() != null || target.tableVersion() != null
                        || !target.existingColumns().isEmpty()
                        || normalizeComment(
                                        target.tableComment(),
                                        500,
                                        "MATERIALIZATION_TABLE_COMMENT_INVALID")
                                .isBlank())) {
            throw new IllegalArgumentException("MATERIALIZATION_NEW_TARGET_INVALID");
        }
        // An existing table needs a positive file id, a version that is not negative and its
        // registered columns. It may not carry a new table comment.
        if (target.mode() == CodeResultMaterializationIntegrationService.TargetMode.EXISTING_TABLE
                && (target.tableFileId() == null || target.tableFileId() <= 0
                        || target.tableVersion() == null || target.tableVersion() < 0
                        || target.existingColumns().isEmpty()
                        || target.tableComment() != null)) {
            throw new IllegalArgumentException("MATERIALIZATION_EXISTING_TARGET_INVALID");
        }
    }

    /**
     * 校验列数量、列名唯一性和原生类型。
     */
    static void validateColumns(List<CodeResultMaterializationIntegrationService.Column> columns) {
        // Accepts 1 to 128 columns, matching the limit on physical names.
        if (columns == null || columns.isEmpty() || columns.size() > 128) {
            throw new IllegalArgumentException("MATERIALIZATION_COLUMNS_INVALID");
        }
        Set<String> names = new HashSet<>();
        for (CodeResultMaterializationIntegrationService.Column column : columns) {
            // Names must be identifiers and unique ignoring case, so id and ID clash.
            if (column == null || !identifier(column.name()) || column.nativeType() == null
                    || column.nativeType().isBlank() || column.nativeType().length() > 128
                    || !names.add(column.name().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("MATERIALIZATION_COLUMNS_INVALID");
            }
            // Called only so that an unsupported or badly sized type throws here.
            ddlType(column);
        }
    }

    /**
     * 物化列的别名与注释必须一致，且为可接受的安全别名。
     */
    private static void validateMaterializationColumns(
            List<CodeResultMaterializationIntegrationService.Column> columns) {
        validateColumns(columns);
        for (CodeResultMaterializationIntegrationService.Column column : columns) {
            // Trimming happens on both sides before comparing, so the alias and comment must match
            // after surrounding whitespace is removed.
            String alias = normalizeComment(
                    column.sourceAlias(),
                    128,
                    "MATERIALIZATION_EXPLICIT_CHINESE_ALIAS_REQUIRED");
            String comment = normalizeComment(
                    column.comment(),
                    128,
                    "MATERIALIZATION_COLUMN_COMMENT_INVALID");
            if (!alias.equals(comment) || !isAcceptedAlias(alias)) {
                throw new IllegalArgumentException("MATERIALIZATION_COLUMN_COMMENT_INVALID");
            }
        }
    }

    /**
     * 按列名对齐比较类型与可空性，不依赖列顺序。
     */
    static boolean compatible(
            List<CodeResultMaterializationIntegrationService.Column> output,
            List<CodeResultMaterializationIntegrationService.Column> existing) {
        // `aligned` reorders the existing columns so that entry i has the same name as output
        // column i.
        List<CodeResultMaterializationIntegrationService.Column> aligned =
                alignColumns(output, existing);
        if (aligned == null) {
            return false;
        }
        for (int index = 0; index < output.size(); index++) {
            CodeResultMaterializationIntegrationService.Column left = output.get(index);
            CodeResultMaterializationIntegrationService.Column right = aligned.get(index);
            // Types are compared after mapping through `ddlType`, so INTEGER equals INT and DATEV2
            // equals DATE. A nullable output column cannot go into a NOT NULL column, but the
            // reverse is allowed. An unknown type throws instead of returning false.
            if (!ddlType(left).equals(ddlType(right)) || !right.nullable() && left.nullable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按列名对齐后比较字段注释。
     */
    static boolean commentsCompatible(
            List<CodeResultMaterializationIntegrationService.Column> requested,
            List<CodeResultMaterializationIntegrationService.Column> existing) {
        List<CodeResultMaterializationIntegrationService.Column> aligned =
                alignColumns(requested, existing);
        if (aligned == null) {
            return false;
        }
        for (int index = 0; index < requested.size(); index++) {
            // Comments must match exactly, including case and whitespace.
            if (!Objects.equals(requested.get(index).comment(), aligned.get(index).comment())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 列名是唯一输出契约，重复或未知列必须使兼容判断失败。
     */
    private static List<CodeResultMaterializationIntegrationService.Column> alignColumns(
            List<CodeResultMaterializationIntegrationService.Column> output,
            List<CodeResultMaterializationIntegrationService.Column> existing) {
        // Equal sizes are required, so any extra or missing column fails the alignment.
        if (output == null || existing == null || output.size() != existing.size()) {
            return null;
        }
        Map<String, CodeResultMaterializationIntegrationService.Column> byName = new HashMap<>();
        for (CodeResultMaterializationIntegrationService.Column column : existing) {
            // Existing columns with the same name ignoring case make the alignment fail.
            if (column == null || column.name() == null
                    || byName.put(column.name().toLowerCase(Locale.ROOT), column) != null) {
                return null;
            }
        }
        List<CodeResultMaterializationIntegrationService.Column> aligned =
                new ArrayList<>(output.size());
        for (CodeResultMaterializationIntegrationService.Column column : output) {
            if (column == null || column.name() == null) {
                return null;
            }
            CodeResultMaterializationIntegrationService.Column right =
                    byName.remove(column.name().toLowerCase(Locale.ROOT));
            if (right == null) {
                return null;
            }
            aligned.add(right);
        }
        return aligned;
    }

    /**
     * 生成 Doris 重复键模型 DDL，自动分桶并沿用给定的复制属性。
     */
    static String createTableDdl(
            CodeResultMaterializationIntegrationService.Target target,
            List<CodeResultMaterializationIntegrationService.Column> columns,
            ReplicationPolicy replicationPolicy) {
        // The target must be a valid NEW_TABLE target before any SQL text is built.
        validateTarget(target);
        if (target.mode() != CodeResultMaterializationIntegrationService.TargetMode.NEW_TABLE) {
            throw new IllegalArgumentException("MATERIALIZATION_NEW_TARGET_INVALID");
        }
        validateMaterializationColumns(columns);
        if (replicationPolicy == null) {
            throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
        }
        // The key column is chosen from the validated columns, and an empty choice throws
        // MATERIALIZATION_KEY_COLUMN_REQUIRED.
        CodeResultMaterializationIntegrationService.Column key = requireNewTableKey(columns);
        List<CodeResultMaterializationIntegrationService.Column> orderedColumns = new ArrayList<>(columns);
        // Moves the key to the front, because Doris expects the duplicate key column to lead the
        // column list. Names are unique, so this removes exactly one column.
        orderedColumns.remove(key);
        orderedColumns.addFirst(key);
        // Each definition quotes the name, maps the type, states NULL or NOT NULL and adds the
        // comment as a single-quoted literal.
        String definitions = orderedColumns.stream()
                .map(column -> quote(column.name()) + " " + ddlType(column) + " "
                        + (column.nullable() ? "NULL" : "NOT NULL")
                        + " COMMENT " + quoteLiteral(column.comment()))
                .collect(Collectors.joining(","));
        // This produces, for example, CREATE TABLE `c`.`d`.`t` (`id` BIGINT NOT NULL COMMENT
        // '编号',...) DUPLICATE KEY(`id`) COMMENT '...' DISTRIBUTED BY HASH(`id`) BUCKETS AUTO
        // PROPERTIES ("replication_num"="3").
        return "CREATE TABLE " + qualified(target) + " ("
                + definitions
                + ") DUPLICATE KEY(" + quote(key.name()) + ") "
                + "COMMENT " + quoteLiteral(target.tableComment()) + " "
                + "DISTRIBUTED BY HASH(" + quote(key.name()) + ") BUCKETS AUTO "
                + "PROPERTIES (\"" + replicationPolicy.name() + "\"=\""
                + replicationPolicy.value() + "\")";
    }

    /**
     * 从 Doris 原始 DDL 精确识别唯一复制属性。
     */
    static ReplicationPolicy replicationPolicy(String sourceCreateTable) {
        // A missing source DDL, or one longer than a million characters, is refused before the
        // regex runs.
        if (sourceCreateTable == null || sourceCreateTable.length() > 1_000_000) {
            throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
        }
        Matcher matcher = REPLICATION_PROPERTY.matcher(sourceCreateTable);
        List<ReplicationPolicy> policies = new ArrayList<>();
        while (matcher.find()) {
            // The name is lowercased, and the record then checks the value and normalizes it.
            policies.add(new ReplicationPolicy(matcher.group(1).toLowerCase(Locale.ROOT),
                    matcher.group(2)));
        }
        // The DDL must contain exactly one replication property. A DDL with none, with both kinds,
        // or with a repeated entry is refused.
        if (policies.size() != 1) {
            throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
        }
        return policies.getFirst();
    }

    /**
     * 多个已知来源只有在复制属性完全一致时才可自动复用；否则服务端拒绝猜测。
     */
    static ReplicationPolicy replicationPolicy(List<String> sourceCreateTables) {
        if (sourceCreateTables == null || sourceCreateTables.isEmpty()) {
            throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
        }
        // Policies are compared after normalization, so "tag.location.default:3" and
        // "tag.location.default: 3" merge into one. replication_num 3 and an allocation of
        // default: 3 stay different and are rejected.
        Set<ReplicationPolicy> policies = sourceCreateTables.stream()
                .map(CodeResultMaterializationSqlPolicy::replicationPolicy)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (policies.size() != 1) {
            throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
        }
        return policies.iterator().next();
    }

    /**
     * 已有表写入必须显式选择字段，避免结果列新增或物理顺序变化破坏已注册字段语义。
     */
    static String insertSql(
            CodeResultMaterializationIntegrationService.Target target,
            List<CodeResultMaterializationIntegrationService.Column> tableColumns,
            Prepared prepared) {
        // The target and the table columns are checked, but the statement itself is built from
        // them without further checks.
        validateTarget(target);
        validateMaterializationColumns(tableColumns);
        // The column list pairs with the SELECT list by position, so `tableColumns` must follow
        // the order of `prepared.aliases`.
        return "INSERT INTO " + qualified(target) + " ("
                + insertColumns(tableColumns) + ") " + prepared.sql();
    }

    /** 已知标识符均经过正则和反引号包装，不接受客户端拼接的限定名。 */
    static String qualified(CodeResultMaterializationIntegrationService.Target target) {
        // Each part goes through `quote`, so a part that is not an identifier throws instead of
        // being joined in.
        return quote(target.catalogName()) + "." + quote(target.namespaceName())
                + "." + quote(target.objectName());
    }

    /** 复用只读查询策略生成 Doris JDBC URL。 */
    String jdbcUrl(CodeResultMaterializationIntegrationService.ConnectionProfile connection) {
        // Always builds the URL for the Doris engine with the given host, port and TLS flag.
        return selectPolicy.jdbcUrl(
                CodeDevelopmentIntegrationService.EngineType.DORIS,
                connection.endpointHost(),
                connection.endpointPort(),
                connection.tlsEnabled());
    }

    /** 生成带反引号的插入列清单。 */
    static String insertColumns(
            List<CodeResultMaterializationIntegrationService.Column> columns) {
        return columns.stream()
                .map(column -> quote(column.name()))
                .collect(Collectors.joining(","));
    }

    /** 拒绝空值和不符合标识符规则的值。 */
    static boolean identifier(String value) {
        return value != null && IDENTIFIER.matcher(value).matches();
    }

    /** 仅合法标识符可用反引号包装。 */
    static String quote(String identifier) {
        // Backtick quoting adds no escaping, which works only because identifiers cannot contain
        // backticks.
        if (!identifier(identifier)) {
            throw new IllegalArgumentException("MATERIALIZATION_IDENTIFIER_INVALID");
        }
        return "`" + identifier + "`";
    }

    /** 注释按限定字符串处理，避免把用户文本拼成可执行语法。 */
    private static String quoteLiteral(String value) {
        // Allows up to 500 code points. Single quotes and backslashes are rejected upstream, so
        // plain single-quote wrapping is enough.
        return "'" + normalizeComment(value, 500, "MATERIALIZATION_COMMENT_INVALID") + "'";
    }

    /** 拒绝空文本、超长文本、控制字符、单引号、反斜杠、分号和 SQL 注释标记。 */
    private static String normalizeComment(String value, int maxCodePoints, String errorCode) {
        if (value == null) {
            throw new IllegalArgumentException(errorCode);
        }
        // Only the trimmed text is checked and returned. The length counts code points, so a
        // supplementary Han character counts as one.
        String trimmed = value.trim();
        if (trimmed.isEmpty()
                || trimmed.codePointCount(0, trimmed.length()) > maxCodePoints
                || trimmed.codePoints().anyMatch(Character::isISOControl)
                || trimmed.contains("'")
                || trimmed.contains("\\")
                || trimmed.contains(";")
                || trimmed.contains("--")
                || trimmed.contains("/*")
                || trimmed.contains("*/")) {
            throw new IllegalArgumentException(errorCode);
        }
        return trimmed;
    }

    /** Unicode 脚本比编码范围更可靠，能识别全部 Han 中文扩展平面码点。 */
    private static boolean isHan(int codePoint) {
        // Classifies by Unicode script rather than by code ranges, so Han characters in the
        // supplementary planes are also recognized.
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }

    /** 键列不接受浮点、字符串和半结构化类型。 */
    private static boolean keyEligible(CodeResultMaterializationIntegrationService.Column column) {
        // Uses the raw base type name, so TEXT and JSONB are excluded as well. Unknown types never
        // reach this point, because column validation has already rejected them.
        String type = baseType(column.nativeType());
        return !Set.of("FLOAT", "DOUBLE", "STRING", "TEXT", "JSON", "JSONB").contains(type);
    }

    /**
     * 优先选择首个非空的可作键列，否则选择首个可作键列。
     */
    static CodeResultMaterializationIntegrationService.Column requireNewTableKey(
            List<CodeResultMaterializationIntegrationService.Column> columns) {
        // For example, [amount DOUBLE NOT NULL, name VARCHAR NULL, id BIGINT NOT NULL] leaves name
        // and id as eligible, and id is chosen because it is the first NOT NULL column.
        validateMaterializationColumns(columns);
        List<CodeResultMaterializationIntegrationService.Column> eligible =
                columns.stream().filter(CodeResultMaterializationSqlPolicy::keyEligible).toList();
        return eligible.stream()
                .filter(candidate -> !candidate.nullable())
                .findFirst()
                .or(() -> eligible.stream().findFirst())
                .orElseThrow(() -> new IllegalArgumentException("MATERIALIZATION_KEY_COLUMN_REQUIRED"));
    }

    /** 依据源 Doris 原生类型生成 DDL 类型，未知类型一律拒绝。 */
    static String ddlType(CodeResultMaterializationIntegrationService.Column column) {
        if (column == null || column.nativeType() == null) {
            throw new IllegalArgumentException("MATERIALIZATION_TYPE_INVALID");
        }
        // Lengths, precision and scale come from the column fields, not from the numbers in the
        // type text. Those numbers only need to fit the pattern.
        String normalized = column.nativeType().replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (!NATIVE_TYPE.matcher(normalized).matches()) {
            throw new IllegalArgumentException("MATERIALIZATION_TYPE_INVALID");
        }
        String base = baseType(normalized);
        // Synonyms are folded into one family name: INTEGER to INT, DATEV2 to DATE, TEXT to STRING
        // and JSONB to JSON. Any base type not listed is refused.
        return switch (base) {
            case "TINYINT", "SMALLINT", "INT", "BIGINT", "LARGEINT",
                    "BOOLEAN", "DATE" -> base;
            case "INTEGER" -> "INT";
            case "DATEV2" -> "DATE";
            case "FLOAT", "DOUBLE" -> base;
            case "DECIMAL", "DECIMALV2", "DECIMALV3", "NUMERIC" -> decimalType(column);
            // Accepts lengths 1 to 255 for CHAR and 1 to 65533 for VARCHAR. A VARCHAR with no
            // precision throws instead of getting a default length.
            case "CHAR" -> "CHAR(" + bounded(column.precision(), 1, 255) + ")";
            case "VARCHAR" -> "VARCHAR(" + bounded(column.precision(), 1, 65_533) + ")";
            case "STRING", "TEXT" -> "STRING";
            case "JSON", "JSONB" -> "JSON";
            case "DATETIME", "DATETIMEV2", "TIMESTAMP" -> dateTimeType(column);
            default -> throw new IllegalArgumentException("MATERIALIZATION_TYPE_INVALID");
        };
    }

    /** Doris Decimal 精度限定 1 到 38，小数位缺省为 0 且不得超过精度。 */
    private static String decimalType(CodeResultMaterializationIntegrationService.Column column) {
        // Precision 10 with scale 2 gives DECIMAL(10,2), and a null scale gives DECIMAL(10,0). A
        // scale of 12 with precision 10 is refused.
        int precision = bounded(column.precision(), 1, 38);
        int scale = column.scale() == null ? 0 : column.scale();
        if (scale < 0 || scale > precision) {
            throw new IllegalArgumentException("MATERIALIZATION_TYPE_INVALID");
        }
        return "DECIMAL(" + precision + "," + scale + ")";
    }

    /** 时间精度限定 0 到 6，缺省为 0。 */
    private static String dateTimeType(CodeResultMaterializationIntegrationService.Column column) {
        // A scale of 3 gives DATETIME(3), while a scale of 0 or null gives plain DATETIME.
        int scale = column.scale() == null ? 0 : column.scale();
        if (scale < 0 || scale > 6) {
            throw new IllegalArgumentException("MATERIALIZATION_TYPE_INVALID");
        }
        return scale == 0 ? "DATETIME" : "DATETIME(" + scale + ")";
    }

    /**
     * 校验长度参数范围，防止字符串拼接放大 DDL 或跨越 Doris 类型边界。
     */
    private static int bounded(Integer value, int min, int max) {
        if (value == null || value < min || value > max) {
            throw new IllegalArgumentException("MATERIALIZATION_TYPE_INVALID");
        }
        return value;
    }

    /**
     * 剥离参数列表，使 DECIMAL(10,2) 一类基础类型按族分发。
     */
    private static String baseType(String nativeType) {
        // Normalizes on its own, because `keyEligible` passes the raw native type.
        String normalized = nativeType.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        int index = normalized.indexOf('(');
        return index < 0 ? normalized : normalized.substring(0, index);
    }

    /** 直接源列只允许三段表名加列名，拒绝表达式、函数和额外层级。 */
    record DirectSource(String catalogName, String namespaceName, String objectName, String columnName) {
        /**
         * All four fields are null, so `resolved()` is false, and the value stands for a
         * projection with no traceable source column.
         */
        static DirectSource unresolved() {
            return new DirectSource(null, null, null, null);
        }

        boolean resolved() {
            return identifier(catalogName)
                    && identifier(namespaceName)
                    && identifier(objectName)
                    && identifier(columnName);
        }
    }

    /**
     * 复制策略只保留单个受支持 Doris 属性的规范化值。
     */
    record ReplicationPolicy(String name, String value) {
        ReplicationPolicy {
            value = value == null ? null : value.trim();
            // replication_num must be a whole number from 1 to 32767, with no leading zero.
            if ("replication_num".equals(name)) {
                if (!value.matches("[1-9][0-9]{0,4}") || Integer.parseInt(value) > 32767) {
                    throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
                }
            } else if ("replication_allocation".equals(name)) {
                // Splitting with a limit of -1 keeps empty entries, so a trailing comma produces
                // an empty entry that fails the pattern.
                String[] entries = value.split(",", -1);
                Set<String> tags = new HashSet<>();
                List<String> normalized = new ArrayList<>();
                for (String entry : entries) {
                    Matcher matcher = REPLICATION_ALLOCATION.matcher(entry.trim());
                    // Each entry must match completely, and tags must be distinct ignoring case.
                    if (!matcher.matches()
                            || !tags.add(matcher.group(1).toLowerCase(Locale.ROOT))) {
                        throw new IllegalArgumentException(
                                "MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
                    }
                    int count = Integer.parseInt(matcher.group(2));
                    if (count > 32767) {
                        throw new IllegalArgumentException(
                                "MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
                    }
                    // Rebuilt in one canonical spacing, so " tag.location.a :2,tag.location.b:1"
                    // becomes "tag.location.a: 2, tag.location.b: 1", keeping each tag's case.
                    normalized.add("tag.location." + matcher.group(1) + ": " + count);
                }
                value = String.join(", ", normalized);
            } else {
                // The DDL regex only captures the two supported names, so this branch is reached
                // only by building the record directly with another name.
                throw new IllegalArgumentException("MATERIALIZATION_REPLICATION_POLICY_UNCONFIRMED");
            }
        }
    }

    /**
     * 已解析的 FROM 表快照及其可选别名。
     */
    private record QueryTable(
            CodeResultMaterializationIntegrationService.SourceTable source,
            String alias) {
        /**
         * 限定符可为别名、表名、库.表或目录.库.表。
         */
        boolean matchesQualifier(String requested) {
            // Each form is compared ignoring case. A null alias never matches, and an aliased
            // table still matches by its table name.
            return equalIdentifier(requested, alias)
                    || equalIdentifier(requested, source.objectName())
                    || equalIdentifier(requested, source.namespaceName() + "." + source.objectName())
                    || equalIdentifier(
                            requested,
                            source.catalogName() + "." + source.namespaceName() + "."
                                    + source.objectName());
        }
    }

    /**
     * 改写后的投影及其别名是否由源列注释隐式得出。
     */
    private record Projection(SelectItem<?> item, boolean implicitSourceAlias) {}

    /**
     * 改写后的查询、结果别名、直接源列和引用的表。
     */
    private record SelectShape(
            String sql,
            List<String> aliases,
            List<DirectSource> directSources,
            List<Boolean> implicitSourceAliases,
            List<CodeDevelopmentIntegrationService.QueryTable> referencedTables) {}

    /**
     * 准备后的物化引用；record 自动 toString 会暴露参数值，因此显式覆盖。
     */
    record Prepared(
            String sql,
            List<CodeResultMaterializationIntegrationService.ParameterBinding> bindings,
            List<String> aliases,
            List<DirectSource> directSources,
            List<Boolean> implicitSourceAliases,
            List<CodeDevelopmentIntegrationService.QueryTable> referencedTables) {
        /**
         * `List.copyOf` rejects null lists and null elements, and it stores lists that cannot be
         * changed afterwards.
         */
        Prepared {
            bindings = List.copyOf(bindings);
            aliases = List.copyOf(aliases);
            directSources = List.copyOf(directSources);
            implicitSourceAliases = List.copyOf(implicitSourceAliases);
            referencedTables = List.copyOf(referencedTables);
        }

        @Override
        public String toString() {
            // Keeps the SQL, the parameter values and the aliases out of logs and error messages.
            return "Prepared[sql=REDACTED,bindings=REDACTED,aliases=REDACTED]";
        }
    }
}
