/*
 * Walks a parsed select with the jsqlparser table visitor and gathers the catalog, schema and name
 * of each real table it meets, in first-seen order without repeats. A stack of scopes, one set per
 * select level, holds CTE names so that references to them are not reported. Row locking, INTO
 * targets, table functions, malformed identifiers and more than 64 tables are refused. When
 * defaults are given, missing parts are filled from them, and each table node is rewritten in
 * place with backtick-quoted parts, which changes how the select prints.
 */
package cn.bririro.datagov.integration.codedevelopment;

import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.WindowDefinition;
import net.sf.jsqlparser.expression.WindowElement;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Collects the physical tables referenced by a select, skipping CTE names in scope, rejecting table functions,
 * locking and INTO clauses, and qualifying unqualified tables with the default namespace when one is given.
 */
final class CodeDevelopmentSqlTables extends TablesNamesFinder<Void> {

    /**
     * Null means every table must name its catalog and schema itself, as in the prepare path.
     */
    private final CodeDevelopmentIntegrationService.QueryNamespace defaults;
    /**
     * Keeps insertion order and drops repeats, relying on QueryTable's equals.
     */
    private final Set<CodeDevelopmentIntegrationService.QueryTable> references = new LinkedHashSet<>();
    /**
     * The top of the deque is the innermost select. An unqualified name matches a CTE if any open
     * scope holds it.
     */
    private final ArrayDeque<Set<String>> scopes = new ArrayDeque<>();

    private CodeDevelopmentSqlTables(CodeDevelopmentIntegrationService.QueryNamespace defaults) {
        this.defaults = defaults;
    }

    /**
     * A new finder is made per call because scopes and references are instance state. Coded
     * IllegalArgumentExceptions pass through unchanged, and any other runtime failure becomes
     * SQL_TABLE_ANALYSIS_REJECTED.
     */
    static List<CodeDevelopmentIntegrationService.QueryTable> collect(
            Select select,
            CodeDevelopmentIntegrationService.QueryNamespace defaults) {
        CodeDevelopmentSqlTables finder = new CodeDevelopmentSqlTables(defaults);
        try {
            finder.getTables((Statement) select);
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("SQL_TABLE_ANALYSIS_REJECTED");
        }
        return List.copyOf(finder.references);
    }

    @Override
    public <S> Void visit(Select select, S context) {
        // Dispatch to the overload for the concrete select kind.
        return select.accept((SelectVisitor<Void>) this, context);
    }

    /**
     * Pushes a fresh scope, rejects FOR UPDATE-style locking, walks the body and then the ORDER BY
     * expressions, and pops the scope in finally so the stack stays balanced on failure.
     */
    private Void scoped(Select select, Runnable visit) {
        scopes.push(new HashSet<>());
        try {
            if (select.getForMode() != null || select.getForUpdateTable() != null) {
                throw new IllegalArgumentException("SQL_UNSAFE_SELECT_REJECTED");
            }
            visit.run();
            if (select.getOrderByElements() != null) {
                // ORDER BY is walked while this scope is still on the stack, so CTE names defined
                // here stay visible to subqueries in it.
                select.getOrderByElements().forEach(item -> item.getExpression().accept(this, null));
            }
            return null;
        } finally {
            scopes.pop();
        }
    }

    @Override
    public <S> Void visit(PlainSelect select, S context) {
        // SELECT INTO forms are refused before any scope is pushed.
        if (select.getIntoTables() != null && !select.getIntoTables().isEmpty()
                || select.getIntoTempTable() != null) {
            throw new IllegalArgumentException("SQL_SELECT_ONLY");
        }
        // Group-by lists, grouping sets, QUALIFY and named windows are walked after the base
        // visit, so subqueries inside them are checked too.
        return scoped(select, () -> {
            super.visit(select, context);
            if (select.getGroupBy() != null) {
                if (select.getGroupBy().getGroupByExpressionList() != null) {
                    select.getGroupBy().getGroupByExpressionList().accept(this, context);
                }
                if (select.getGroupBy().getGroupingSets() != null) {
                    select.getGroupBy().getGroupingSets().forEach(group -> group.accept(this, context));
                }
            }
            if (select.getQualify() != null) {
                select.getQualify().accept(this, context);
            }
            // Also visit the named window definitions of this select.
            if (select.getWindowDefinitions() != null) {
                select.getWindowDefinitions().forEach(this::window);
            }
        });
    }

    @Override
    public <S> Void visit(AnalyticExpression expression, S context) {
        // Walks each expression an analytic call can hold, so a subquery in its arguments, filter,
        // partition, ordering or inline window is also found.
        expression(expression.getExpression());
        expression(expression.getOffset());
        expression(expression.getDefaultValue());
        expression(expression.getFilterExpression());
        expression(expression.getKeep());
        expression(expression.getPartitionExpressionList());
        if (expression.getOrderByElements() != null) {
            expression.getOrderByElements().forEach(item -> expression(item.getExpression()));
        }
        if (expression.getFuncOrderBy() != null) {
            expression.getFuncOrderBy().forEach(item -> expression(item.getExpression()));
        }
        window(expression.getWindowDefinition());
        windowFrame(expression.getWindowElement());
        return null;
    }

    private void expression(Expression expression) {
        if (expression != null) {
            expression.accept(this, null);
        }
    }

    /**
     * Shared by named windows and inline analytic windows; a null window is skipped.
     */
    private void window(WindowDefinition window) {
        if (window == null) {
            return;
        }
        expression(window.getPartitionExpressionList());
        if (window.getOrderByElements() != null) {
            window.getOrderByElements().forEach(item -> expression(item.getExpression()));
        }
        windowFrame(window.getWindowElement());
    }

    /**
     * Frame offsets and range bounds can hold expressions, so those are walked as well.
     */
    private void windowFrame(WindowElement frame) {
        if (frame == null) {
            return;
        }
        if (frame.getOffset() != null) {
            expression(frame.getOffset().getExpression());
        }
        if (frame.getRange() != null) {
            if (frame.getRange().getStart() != null) {
                expression(frame.getRange().getStart().getExpression());
            }
            if (frame.getRange().getEnd() != null) {
                expression(frame.getRange().getEnd().getExpression());
            }
        }
    }

    @Override
    public <S> Void visit(ParenthesedSelect select, S context) {
        return scoped(select, () -> super.visit(select, context));
    }

    @Override
    public <S> Void visit(SetOperationList select, S context) {
        return scoped(select, () -> super.visit(select, context));
    }

    // A recursive CTE's name is visible in its own body; every CTE name is visible after its definition.
    @Override
    public <S> Void visit(WithItem<?> item, S context) {
        // A WITH entry without a select body or alias is refused.
        if (item.getSelect() == null || item.getAlias() == null) {
            throw new IllegalArgumentException("SQL_SELECT_ONLY");
        }
        String alias = identifier(item.getAlias().getName()).toLowerCase(Locale.ROOT);
        if (item.isRecursive()) {
            // A recursive alias is added before its body, so self references are treated as the
            // CTE. A non-recursive one is added after, so in with t as (select * from t) select *
            // from t the inner t is checked as a real table and the outer t is skipped.
            scopes.peek().add(alias);
        }
        item.getSelect().accept((FromItemVisitor<Void>) this, context);
        scopes.peek().add(alias);
        return null;
    }

    @Override
    public <S> Void visit(Table table, S context) {
        // Only unqualified names can match a CTE: with x as (...) select * from x skips x, but
        // db.s.x is still checked.
        String name = identifier(table.getName());
        String schema = table.getSchemaName();
        String catalog = table.getDatabaseName();
        if (schema == null && catalog == null
                && scopes.stream().anyMatch(scope -> scope.contains(name.toLowerCase(Locale.ROOT)))) {
            return null;
        }
        // More than three dotted parts cannot map onto catalog, schema and table.
        if (table.getNameParts().size() > 3) {
            throw new IllegalArgumentException("SQL_IDENTIFIER_INVALID");
        }
        // Without defaults, a missing part is out of scope; s.t lacks a catalog and fails.
        if ((schema == null || catalog == null) && defaults == null) {
            throw new IllegalArgumentException("SQL_TABLE_OUTSIDE_SCOPE");
        }
        schema = identifier(schema == null ? defaults.namespaceName() : schema);
        catalog = identifier(catalog == null ? defaults.catalogName() : catalog);
        references.add(new CodeDevelopmentIntegrationService.QueryTable(catalog, schema, name));
        // The check runs after adding, so the 65th distinct table fails; repeats of a known table
        // do not grow the set.
        if (references.size() > 64) {
            throw new IllegalArgumentException("SQL_TABLE_LIMIT");
        }
        if (defaults != null) {
            // With defaults cat and ns, orders is written back as `cat`.`ns`.`orders`, which is
            // the text analyze returns.
            table.setDatabaseName("`" + catalog + "`");
            table.setSchemaName("`" + schema + "`");
            table.setName("`" + name + "`");
        }
        return null;
    }

    @Override
    public <S> Void visit(TableFunction function, S context) {
        throw new IllegalArgumentException("SQL_TABLE_FUNCTION_REJECTED");
    }

    /**
     * Strips one matching pair of backticks or double quotes, then requires 1 to 128 chars of
     * letters, digits, underscores or dollars, starting with a letter or underscore. A null part
     * fails. `my_table` gives my_table, while `my-table` is rejected.
     */
    private static String identifier(String value) {
        if (value != null && value.length() >= 2
                && (value.startsWith("`") && value.endsWith("`")
                || value.startsWith("\"") && value.endsWith("\""))) {
            value = value.substring(1, value.length() - 1);
        }
        if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")) {
            throw new IllegalArgumentException("SQL_IDENTIFIER_INVALID");
        }
        return value;
    }
}
