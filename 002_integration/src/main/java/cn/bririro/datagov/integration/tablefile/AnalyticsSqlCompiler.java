/*
 * Turns an analytics plan into one parameterized SELECT against a named table. For the plans it
 * builds itself, it checks column names against an allow-list and every identifier against a
 * strict name pattern, wraps each identifier in the dialect's quote character, and binds each
 * filter value as a placeholder. Both entry points choose the dialect settings (quote character,
 * qualified table parts and row-cap syntax) and pass them to the private compile. That method
 * builds plain, grouped, pivot-total or category-remainder queries; on the source path, comparison
 * and relative-window plans go to their own builders instead. budget then attaches the plan's
 * execution-time budget to whatever was compiled.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class AnalyticsSqlCompiler {
  /**
   * In the shapes built here, limit is the reported row limit, while the SQL caps rows higher:
   * limit + 1 for plain queries, 1001 against 1000 for pivots, and top + 3 against top + 2 for
   * category remainders. The shorter constructors fill the trailing fields with null, so
   * maxExecutionSeconds stays null unless budget sets it.
   */
  public record Compiled(String sql, List<String> parameters, List<String> columns, int limit,
                         AnalyticsQuery.TimeBucket timeBucket, AnalyticsQuery.PeriodComparison comparison,
                         AnalyticsQuery.RelativeWindow relativeWindow, Integer maxExecutionSeconds) {
    public Compiled(String sql, List<String> parameters, List<String> columns, int limit,
                    AnalyticsQuery.TimeBucket timeBucket, AnalyticsQuery.PeriodComparison comparison,
                    AnalyticsQuery.RelativeWindow relativeWindow) {
      this(sql, parameters, columns, limit, timeBucket, comparison, relativeWindow, null);
    }
    public Compiled(String sql, List<String> parameters, List<String> columns, int limit,
                    AnalyticsQuery.TimeBucket timeBucket, AnalyticsQuery.PeriodComparison comparison) {
      this(sql, parameters, columns, limit, timeBucket, comparison, null);
    }
    public Compiled(String sql, List<String> parameters, List<String> columns, int limit,
                    AnalyticsQuery.TimeBucket timeBucket) {
      this(sql, parameters, columns, limit, timeBucket, null);
    }
    public Compiled(String sql, List<String> parameters, List<String> columns, int limit) {
      this(sql, parameters, columns, limit, null);
    }
  }

  /**
   * Engine-side entry point. Relative-window and time-bucket plans are rejected outright. The
   * table is always backtick-quoted and capped with LIMIT. The catalog becomes a leading name part
   * only when it is non-blank and the engine is Doris, giving e.g. `cat`.`ns`.`tbl`. A null plan
   * is rejected by the private compile before budget reads it.
   */
  static Compiled compile(AnalyticsQuery.Command c) {
    if (c == null || c.connection() == null) throw invalid();
    if (c.plan() != null && c.plan().relativeWindow() != null) {
      throw new IllegalArgumentException("RELATIVE_WINDOW_ENGINE_UNSUPPORTED");
    }
    if (c.plan() != null && c.plan().timeBucket() != null) {
      throw new IllegalArgumentException("TIME_BUCKET_ENGINE_UNSUPPORTED");
    }
    List<String> target = new ArrayList<>();
    if (c.catalog() != null && !c.catalog().isBlank()
        && c.connection().engineType() == TableFileIntegrationService.EngineType.DORIS) {
      target.add(c.catalog());
    }
    target.add(c.namespace());
    target.add(c.table());
    return budget(compile(c.plan(), c.allowedColumns(), "`", target, "LIMIT"), c.plan());
  }

  public static Compiled compileForSource(AnalyticsQuery.Plan plan, List<String> allowedColumns,
                                          String sourceType, String database, String schema, String table) {
    if (plan == null) throw invalid();
    // The returned value is discarded and budget calls the same method again after compiling, so
    // this call only makes the budget evaluation happen before any SQL is built.
    SqlExecutionBudget.seconds(plan.maxExecutionSeconds());
    return budget(compileSource(plan, allowedColumns, sourceType, database, schema, table), plan);
  }
  /**
   * Copies every compiled field and replaces maxExecutionSeconds with the plan's budget, so both
   * entry points return the budget whatever the builder left there.
   */
  private static Compiled budget(Compiled sql, AnalyticsQuery.Plan plan) {
    return new Compiled(sql.sql(), sql.parameters(), sql.columns(), sql.limit(), sql.timeBucket(),
        sql.comparison(), sql.relativeWindow(), SqlExecutionBudget.seconds(plan.maxExecutionSeconds()));
  }
  /**
   * Dispatch order matters: a relative window takes precedence over a comparison, and both are
   * handled before the time-bucket check, so only plans with neither reach the dialect switch.
   */
  private static Compiled compileSource(AnalyticsQuery.Plan plan, List<String> allowedColumns,
                                        String sourceType, String database, String schema, String table) {
    if (sourceType == null) throw invalid();
    if (plan != null && plan.relativeWindow() != null) {
      return RelativeWindowSql.compile(plan, allowedColumns, sourceType, database, schema, table);
    }
    if (plan != null && plan.comparison() != null) {
      var c = plan.comparison();
      if (c.outputs() == null) throw invalid();
      // Each output alias set is copied into the builder's own type, and a null element rejects
      // the whole plan. The plan's comparison is carried on the result, and relativeWindow stays
      // null.
      var query = PeriodComparisonSql.compile(plan, allowedColumns, sourceType, database, schema, table,
          new PeriodComparisonSql.Comparison(c.mode(), c.startDate(), c.endDateExclusive(),
              c.outputs().stream().map(o -> {
                if (o == null) throw invalid();
                return new PeriodComparisonSql.Output(o.measureAlias(), o.baselineAlias(),
                    o.differenceAlias(), o.rateAlias());
              }).toList())).query();
      return new Compiled(query.sql(), query.parameters(), query.columns(), query.limit(),
          query.timeBucket(), c);
    }
    // Bucket expressions are built from MySQL date functions (DATE_SUB, WEEKDAY, DAYOFMONTH), and
    // only MYSQL and MARIADB pass this check.
    if (plan != null && plan.timeBucket() != null
        && !java.util.Set.of("MYSQL", "MARIADB").contains(sourceType)) {
      throw new IllegalArgumentException("TIME_BUCKET_ENGINE_UNSUPPORTED");
    }
    // Type names must match exactly, with no case folding. Doris tables go through the fixed
    // internal catalog, SQL Server uses three-part names with TOP, and Oracle and Dameng use FETCH
    // FIRST. A null database or schema for a type that needs it fails identifier validation.
    return switch (sourceType) {
      case "MYSQL", "MARIADB", "HIVE" -> compile(plan, allowedColumns, "`", List.of(database, table), "LIMIT");
      case "DORIS" -> compile(plan, allowedColumns, "`", List.of("internal", database, table), "LIMIT");
      case "POSTGRESQL" -> compile(plan, allowedColumns, "\"", List.of(schema, table), "LIMIT");
      case "SQLSERVER" -> compile(plan, allowedColumns, "\"", List.of(database, schema, table), "TOP");
      case "ORACLE", "DAMENG" -> compile(plan, allowedColumns, "\"", List.of(schema, table), "FETCH");
      default -> throw invalid();
    };
  }
  /**
   * Builds SELECT, FROM, WHERE, GROUP BY and ORDER BY in that order. It then either hands the
   * parts to the category-remainder or pivot builder, which ignore the assembled string and
   * rebuild from those parts, or appends the dialect's row cap. Without measures the plan is a
   * plain column listing; with measures it is an aggregation grouped by the dimensions.
   */
  private static Compiled compile(AnalyticsQuery.Plan p, List<String> allowedColumns, String quote,
                                 List<String> targetParts, String limitStyle) {
    if (p == null || allowedColumns == null || allowedColumns.isEmpty() || allowedColumns.size() > 500
        || p.limit() < 1 || p.limit() > 1_000) {
      throw invalid();
    }
    DateBucketSql.validate(p);
    Set<String> allowed = new HashSet<>();
    // Each allowed name must itself be a valid identifier, and a repeated name rejects the plan.
    for (String c : allowedColumns) if (!allowed.add(identifier(c))) throw invalid();
    // list rejects a null list or any null element, so absent parts must be passed as empty lists;
    // each number is that part's cap.
    var columns = list(p.columns(), 200);
    var dims = list(p.dimensions(), 10);
    var measures = list(p.measures(), 20);
    var filters = list(p.filters(), 30);
    var sort = list(p.sort(), 10);
    List<String> select = new ArrayList<>();
    List<String> outputs = new ArrayList<>();
    if (measures.isEmpty()) {
      if (columns.isEmpty() || !dims.isEmpty()) throw invalid();
      for (String c : columns) { select.add(field(c, allowed, quote)); outputs.add(c); }
    } else {
      if (!columns.isEmpty()) throw invalid();
      for (String d : dims) {
        String id = field(d, allowed, quote);
        String value = DateBucketSql.expression(p.timeBucket(), d, id);
        // The bucketed dimension is aliased back to its own column name, so the output keeps that
        // name, e.g. `created` becomes DATE_SUB(...) AS `created`.
        select.add(p.timeBucket() != null && p.timeBucket().field().equals(d) ? value + " AS " + id : value);
        outputs.add(d);
      }
      for (var m : measures) {
        if (m == null || m.aggregate() == null || !Set.of("SUM", "AVG", "MIN", "MAX", "COUNT", "COUNT_DISTINCT").contains(m.aggregate())) throw invalid();
        String id = field(m.field(), allowed, quote);
        String a = identifier(m.alias());
        // COUNT_DISTINCT is the only aggregate not copied verbatim and becomes COUNT(DISTINCT
        // `col`). The alias is quoted in SELECT but stored bare in outputs.
        String expr = "COUNT_DISTINCT".equals(m.aggregate()) ? "COUNT(DISTINCT " + id + ")" : m.aggregate() + "(" + id + ")";
        select.add(expr + " AS " + quoted(a, quote));
        outputs.add(a);
      }
    }
    // Output names must be distinct, so a measure alias equal to a dimension or to another alias
    // is rejected.
    if (new HashSet<>(outputs).size() != outputs.size()) throw invalid();
    // Target parts are checked against the identifier pattern but not the allow-list; e.g. sales
    // and orders with backticks give `sales`.`orders`.
    String target = targetParts.stream().map(part -> quoted(part, quote)).collect(Collectors.joining("."));
    List<String> where = new ArrayList<>();
    List<String> args = new ArrayList<>();
    for (var f : filters) {
      if (f == null) throw invalid();
      String id = field(f.field(), allowed, quote);
      var values = list(f.values(), 100);
      String expr;
      // IS_NULL and IS_NOT_NULL take no values, and IN and NOT_IN take one placeholder per value
      // (three values give IN (?,?,?)). Every other operator needs exactly one value, and an
      // unknown or null operator reaches the default branch and is rejected.
      if ("IS_NULL".equals(f.operator()) || "IS_NOT_NULL".equals(f.operator())) {
        if (!values.isEmpty()) throw invalid();
        expr = id + ("IS_NULL".equals(f.operator()) ? " IS NULL" : " IS NOT NULL");
      } else if ("IN".equals(f.operator()) || "NOT_IN".equals(f.operator())) {
        if (values.isEmpty()) throw invalid();
        expr = id + ("IN".equals(f.operator()) ? " IN (" : " NOT IN (")
            + Collections.nCopies(values.size(), "?").stream().collect(Collectors.joining(",")) + ")";
      } else if (values.size() == 1) {
        String op = switch (Objects.toString(f.operator(), "")) {
          case "EQ" -> "="; case "NE" -> "<>"; case "GT" -> ">"; case "GTE" -> ">="; case "LT" -> "<"; case "LTE" -> "<="; case "LIKE" -> "LIKE"; default -> throw invalid();
        };
        expr = id + " " + op + " ?";
      } else throw invalid();
      // Filter values are bound as parameters, never inlined.
      for (String v : values) {
        // Values longer than 500 characters or containing a NUL character are rejected. args keeps
        // values in filter order, which matches the placeholder order in WHERE.
        if (v == null || v.length() > 500 || v.indexOf(0) >= 0) throw invalid();
        args.add(v);
      }
      where.add(expr);
    }
    // SQL Server takes its cap as TOP directly after SELECT; the other styles append theirs at the
    // end.
    String sql = "SELECT " + ("TOP".equals(limitStyle) ? "TOP " + (p.limit() + 1) + " " : "")
        + String.join(",", select) + " FROM " + target;
    if (!where.isEmpty()) sql += " WHERE " + String.join(" AND ", where);
    // Grouping repeats the bucket expression used in SELECT, so a bucketed dimension is grouped by
    // its computed value rather than the raw column.
    if (!measures.isEmpty() && !dims.isEmpty()) {
      sql += " GROUP BY " + dims.stream()
          .map(d -> DateBucketSql.expression(p.timeBucket(), d, quoted(d, quote))).collect(Collectors.joining(","));
    }
    List<String> order = new ArrayList<>();
    for (var s : sort) {
      // A sort key must name an output (a listed column, a dimension or a measure alias), and the
      // direction must be exactly ASC or DESC.
      if (s == null || !outputs.contains(s.field()) || s.direction() == null || !Set.of("ASC", "DESC").contains(s.direction())) throw invalid();
      order.add(quoted(s.field(), quote) + " " + s.direction());
    }
    if (!order.isEmpty()) sql += " ORDER BY " + String.join(",", order);
    if (p.categoryRemainder() != null) {
      int top = p.categoryRemainder().top();
      // Category remainder needs exactly one dimension and one measure, no sort and no pivot
      // totals. top must be 1 to 30 and the limit between top + 1 and 500.
      if (p.pivotTotals() || dims.size() != 1 || measures.size() != 1 || !sort.isEmpty()
          || top < 1 || top > 30 || p.limit() < top + 1 || p.limit() > 500) throw invalid();
      return CategoryRemainderSql.compile(quote, target, limitStyle, select, outputs,
          where, args, top);
    }
    if (p.pivotTotals()) {
      return pivot(p, quote, target, limitStyle, select, outputs, where, args, order);
    }
    // One row beyond the limit is fetched.
    if ("LIMIT".equals(limitStyle)) sql += " LIMIT " + (p.limit() + 1);
    else if ("FETCH".equals(limitStyle)) sql += " FETCH FIRST " + (p.limit() + 1) + " ROWS ONLY";
    return new Compiled(sql, List.copyOf(args), List.copyOf(outputs), p.limit(), p.timeBucket());
  }

  /**
   * Builds detail, row totals, column totals and a grand total for a two-dimension, one-measure
   * plan as four UNION ALL branches tagged by a level column. select.get(2) is the measure
   * expression because SELECT lists the two dimensions first. WHERE is repeated in every branch,
   * so the filter arguments are appended four times. Output is capped at 1001 rows and reported
   * with limit 1000, whatever the plan's limit.
   */
  private static Compiled pivot(AnalyticsQuery.Plan p, String quote, String target,
                                String limitStyle, List<String> select, List<String> outputs,
                                List<String> where, List<String> args, List<String> order) {
    // The level column name is reserved, and an output with that name in any letter case is
    // rejected.
    if (p.dimensions().size() != 2 || p.measures().size() != 1 || p.limit() > 500 || outputs.stream()
        .anyMatch(output -> "__aixun_pivot_level".equalsIgnoreCase(output))) throw invalid();
    String row = quoted(p.dimensions().get(0), quote), column = quoted(p.dimensions().get(1), quote),
        level = quoted("__aixun_pivot_level", quote);
    List<String> branches = new ArrayList<>(), parameters = new ArrayList<>();
    // Levels: 0 = row and column, 1 = row total, 2 = column total, 3 = grand total.
    for (int i = 0; i < 4; i++) {
      // For i = 1 the column dimension becomes NULL and the branch groups by the row only. For i =
      // 3 neither dimension is kept, so there is no GROUP BY and the branch yields one row.
      boolean keepRow = i == 0 || i == 1, keepColumn = i == 0 || i == 2;
      String branch = "SELECT " + (keepRow ? row : "NULL AS " + row) + ","
          + (keepColumn ? column : "NULL AS " + column) + "," + select.get(2)
          + "," + i + " AS " + level + " FROM " + target;
      if (!where.isEmpty()) branch += " WHERE " + String.join(" AND ", where);
      if (keepRow || keepColumn) branch += " GROUP BY " + (keepRow ? row : "")
          + (keepRow && keepColumn ? "," : "") + (keepColumn ? column : "");
      branches.add(branch);
      parameters.addAll(args);
    }
    // Sorting by level first keeps detail rows ahead of subtotals and the grand total; the plan's
    // sort keys order rows only within a level.
    String sql = "SELECT " + ("TOP".equals(limitStyle) ? "TOP 1001 " : "") + "* FROM ("
        + String.join(" UNION ALL ", branches) + ") " + quoted("__aixun_pivot_result", quote)
        + " ORDER BY " + level + " ASC";
    if (!order.isEmpty()) sql += "," + String.join(",", order);
    if ("LIMIT".equals(limitStyle)) sql += " LIMIT 1001";
    else if ("FETCH".equals(limitStyle)) sql += " FETCH FIRST 1001 ROWS ONLY";
    var exposed = new ArrayList<>(outputs); exposed.add("__aixun_pivot_level");
    return new Compiled(sql, List.copyOf(parameters), List.copyOf(exposed), 1_000);
  }
  /**
   * Returns the caller's list itself after the checks.
   */
  private static <T> List<T> list(List<T> values, int max) {
    if (values == null || values.size() > max || values.stream().anyMatch(Objects::isNull)) throw invalid();
    return values;
  }
  private static String field(String value, Set<String> allowed, String quote) {
    if (!allowed.contains(value)) throw invalid();
    return quoted(value, quote);
  }
  private static String quoted(String value, String quote) { return quote + identifier(value) + quote; }
  private static String identifier(String value) {
    // Identifiers start with a letter or underscore and are at most 128 characters, so no quote
    // character can appear inside and wrapping is enough to quote them.
    if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) throw invalid();
    return value;
  }
  private static IllegalArgumentException invalid() { return new IllegalArgumentException("ANALYTICS_PLAN_INVALID"); }
}
