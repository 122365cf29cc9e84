/*
 * Builds a MySQL/MariaDB year-over-year query. The analytics plan is compiled twice by
 * AnalyticsSqlCompiler, once for the requested range and once for the same range a year earlier.
 * The two results become CTEs. The earlier branch's time bucket column is shifted forward one year
 * so both branches share keys. A key CTE unions the dimension values, and both branches are
 * left-joined to it, adding baseline, difference and rate columns for each requested measure.
 * Parameters are concatenated current then previous, matching the order in which the branches
 * appear in the SQL text.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class PeriodComparisonSql {
  /**
   * One requested measure plus the aliases of its three added columns.
   */
  record Output(String measureAlias, String baselineAlias, String differenceAlias, String rateAlias) {}
  record Comparison(String mode, String startDate, String endDateExclusive, List<Output> outputs) {}
  record Compiled(AnalyticsSqlCompiler.Compiled query, Comparison comparison) {}

  static Compiled compile(AnalyticsQuery.Plan plan, List<String> allowedColumns, String engine,
      String database, String schema, String table, Comparison comparison) {
    if (!Set.of("MYSQL", "MARIADB").contains(Objects.toString(engine, ""))) throw invalid("ENGINE_UNSUPPORTED");
    validate(plan, comparison);
    LocalDate start = date(comparison.startDate()), end = date(comparison.endDateExclusive());
    AnalyticsSqlCompiler.Compiled current = branch(plan, allowedColumns, engine, database, schema,
        table, start, end);
    // For a range 2024-01-01 to 2025-01-01, this branch covers 2023-01-01 to 2024-01-01.
    AnalyticsSqlCompiler.Compiled previous = branch(plan, allowedColumns, engine, database, schema,
        table, start.minusYears(1), end.minusYears(1));
    // The previous CTE re-selects the current branch's column list by name, so both branches must
    // expose the same columns.
    if (!current.columns().equals(previous.columns())) throw invalid("OUTPUT_CHANGED");
    List<String> dimensions = plan.dimensions();
    HashSet<String> measureAliases = new HashSet<>();
    plan.measures().forEach(measure -> measureAliases.add(measure.alias()));
    // Reported columns start with the compiled branch columns and grow by three aliases per
    // output, in the same order as the projection appends them.
    ArrayList<String> outputColumns = new ArrayList<>(current.columns());
    HashSet<String> aliases = new HashSet<>(outputColumns);
    // New aliases may collide neither with compiled columns nor with any source column name.
    aliases.addAll(allowedColumns);
    HashSet<String> selected = new HashSet<>();
    for (Output output : comparison.outputs()) {
      // Each output must name a distinct measure alias of the plan.
      if (output == null || !measureAliases.contains(output.measureAlias()) || !selected.add(output.measureAlias()))
        throw invalid("MEASURE_INVALID");
      for (String alias : Arrays.asList(output.baselineAlias(), output.differenceAlias(), output.rateAlias())) {
        identifier(alias);
        if (!aliases.add(alias)) throw invalid("ALIAS_COLLISION");
        outputColumns.add(alias);
      }
    }
    String keySelection = String.join(",", dimensions.stream().map(PeriodComparisonSql::quote).toList());
    ArrayList<String> shiftedPrevious = new ArrayList<>();
    for (String column : previous.columns()) {
      // Moving the bucket value forward one year lets a 2023 period join the row of the same
      // period in 2024.
      shiftedPrevious.add(column.equals(plan.timeBucket().field())
          ? "DATE_ADD(" + quote(column) + ", INTERVAL 1 YEAR) AS " + quote(column)
          : quote(column));
    }
    ArrayList<String> projection = new ArrayList<>();
    for (String dimension : dimensions) projection.add("k." + quote(dimension));
    plan.measures().forEach(measure ->
        projection.add("c." + quote(measure.alias()) + " AS " + quote(measure.alias())));
    for (Output output : comparison.outputs()) {
      String currentValue = "c." + quote(output.measureAlias());
      String previousValue = "p." + quote(output.measureAlias());
      projection.add(previousValue + " AS " + quote(output.baselineAlias()));
      projection.add("(" + currentValue + "-" + previousValue + ") AS " + quote(output.differenceAlias()));
      // The rate is null when either side is null or the baseline is zero or negative. For
      // example, current 120 and previous 100 give (120-100)/100 = 0.2.
      projection.add("CASE WHEN " + currentValue + " IS NULL OR " + previousValue + " IS NULL OR "
          + previousValue + "<=0 THEN NULL ELSE (" + currentValue + "-" + previousValue + ")/"
          + previousValue + " END AS " + quote(output.rateAlias()));
    }
    // <=> is MySQL null-safe equality, so keys with NULL dimension values still match.
    String currentJoin = String.join(" AND ", dimensions.stream()
        .map(dimension -> "k." + quote(dimension) + "<=>c." + quote(dimension)).toList());
    String previousJoin = String.join(" AND ", dimensions.stream()
        .map(dimension -> "k." + quote(dimension) + "<=>p." + quote(dimension)).toList());
    ArrayList<String> order = new ArrayList<>();
    HashSet<String> orderFields = new HashSet<>();
    // A null sort list or one with more than 10 entries is rejected.
    if (plan.sort() == null || plan.sort().size() > 10) throw invalid("SORT_INVALID");
    for (AnalyticsQuery.Sort sort : plan.sort()) {
      // Sorting may use any reported column, including the new aliases. Direction must be exactly
      // ASC or DESC, and each field may appear once.
      if (sort == null || !outputColumns.contains(sort.field())
          || !Set.of("ASC", "DESC").contains(Objects.toString(sort.direction(), ""))
          || !orderFields.add(sort.field())) throw invalid("SORT_INVALID");
      order.add(quote(sort.field()) + " " + sort.direction());
    }
    // Dimensions not already sorted are appended ascending, so row order is fully determined by
    // the keys.
    for (String dimension : dimensions) if (orderFields.add(dimension)) order.add(quote(dimension) + " ASC");
    // UNION removes duplicate keys, so a key present in either year appears once. The SQL fetches
    // plan.limit()+1 rows, while the compiled limit stays plan.limit().
    String sql = "WITH `__aixun_yoy_current` AS (" + unbounded(current)
        + "), `__aixun_yoy_previous` AS (SELECT " + String.join(",", shiftedPrevious)
        + " FROM (" + unbounded(previous) + ") `__aixun_yoy_raw_previous`),"
        + " `__aixun_yoy_keys` AS (SELECT " + keySelection + " FROM `__aixun_yoy_current` UNION SELECT "
        + keySelection + " FROM `__aixun_yoy_previous`) SELECT " + String.join(",", projection)
        + " FROM `__aixun_yoy_keys` k LEFT JOIN `__aixun_yoy_current` c ON " + currentJoin
        + " LEFT JOIN `__aixun_yoy_previous` p ON " + previousJoin + " ORDER BY "
        + String.join(",", order) + " LIMIT " + (plan.limit() + 1);
    ArrayList<String> parameters = new ArrayList<>(current.parameters());
    parameters.addAll(previous.parameters());
    AnalyticsSqlCompiler.Compiled compiled = new AnalyticsSqlCompiler.Compiled(sql,
        List.copyOf(parameters), List.copyOf(outputColumns), plan.limit(), plan.timeBucket());
    return new Compiled(compiled, comparison);
  }

  /**
   * Mode must be PREVIOUS_YEAR, limit 1..500, and outputs 1..20. The grain must be one of five
   * calendar or fiscal units. The range needs start year at least 2, so the year-earlier range
   * stays valid, start before end, at most 120 months, and both ends on bucket starts.
   */
  static void validate(AnalyticsQuery.Plan plan, Comparison comparison) {
    if (plan == null || comparison == null || !"PREVIOUS_YEAR".equals(comparison.mode())
        || plan.timeBucket() == null || plan.limit() < 1 || plan.limit() > 500
        || comparison.outputs() == null || comparison.outputs().isEmpty() || comparison.outputs().size() > 20)
      throw invalid("PLAN_INVALID");
    DateBucketSql.validate(plan);
    if (!Set.of("MONTH", "QUARTER", "YEAR", "FISCAL_QUARTER", "FISCAL_YEAR")
        .contains(plan.timeBucket().unit())) throw invalid("GRAIN_UNSUPPORTED");
    LocalDate start = date(comparison.startDate()), end = date(comparison.endDateExclusive());
    // For QUARTER, 2024-04-01 passes and 2024-05-01 fails.
    if (start.getYear() < 2 || !start.isBefore(end) || ChronoUnit.MONTHS.between(start, end) > 120
        || !periodStart(start, plan.timeBucket()) || !periodStart(end, plan.timeBucket()))
      throw invalid("RANGE_INVALID");
  }

  /**
   * Adds start-inclusive and end-exclusive filters on the bucket field, clears sorting, and
   * requests limit 1000, which unbounded relies on.
   */
  private static AnalyticsSqlCompiler.Compiled branch(AnalyticsQuery.Plan plan, List<String> allowedColumns,
      String engine, String database, String schema, String table, LocalDate start, LocalDate end) {
    if (plan.filters() == null) throw invalid("FILTER_INVALID");
    ArrayList<AnalyticsQuery.Filter> filters = new ArrayList<>(plan.filters());
    filters.add(new AnalyticsQuery.Filter(plan.timeBucket().field(), "GTE", List.of(start.toString())));
    filters.add(new AnalyticsQuery.Filter(plan.timeBucket().field(), "LT", List.of(end.toString())));
    AnalyticsQuery.Plan branchPlan = new AnalyticsQuery.Plan(plan.columns(), plan.dimensions(),
        plan.measures(), filters, List.of(), 1000, false, null, plan.timeBucket());
    return AnalyticsSqlCompiler.compileForSource(branchPlan, allowedColumns, engine, database, schema, table);
  }

  /**
   * Expects the compiler to end a limit-1000 query with " LIMIT 1001" and strips that suffix so
   * the CTEs are not truncated. Any other shape is refused.
   */
  private static String unbounded(AnalyticsSqlCompiler.Compiled query) {
    String suffix = " LIMIT 1001";
    if (query.limit() != 1000 || !query.sql().endsWith(suffix))
      throw invalid("COMPILER_CONTRACT_CHANGED");
    return query.sql().substring(0, query.sql().length() - suffix.length());
  }

  /**
   * Requires four-digit year, month and day, refuses year 0000, and turns parse errors such as
   * 2024-02-30 into DATE_INVALID.
   */
  private static LocalDate date(String value) {
    try {
      if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || value.startsWith("0000"))
        throw invalid("DATE_INVALID");
      return LocalDate.parse(value);
    } catch (DateTimeException error) {
      throw invalid("DATE_INVALID");
    }
  }

  private static boolean periodStart(LocalDate date, AnalyticsQuery.TimeBucket bucket) {
    if (date.getDayOfMonth() != 1) return false;
    return switch (bucket.unit()) {
      case "MONTH" -> true;
      case "QUARTER" -> (date.getMonthValue() - 1) % 3 == 0;
      case "YEAR" -> date.getMonthValue() == 1;
      // floorMod keeps negative differences in 0..2. With fiscal start 4, month 1 gives
      // floorMod(-3, 3) = 0 and is accepted.
      case "FISCAL_QUARTER" -> Math.floorMod(date.getMonthValue() - bucket.fiscalStartMonth(), 3) == 0;
      case "FISCAL_YEAR" -> date.getMonthValue() == bucket.fiscalStartMonth();
      default -> false;
    };
  }

  /**
   * Letters, digits and underscore only, at most 128 characters, so the backtick quoting in quote
   * cannot be broken.
   */
  private static String identifier(String value) {
    if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,127}"))
      throw invalid("IDENTIFIER_INVALID");
    return value;
  }

  private static String quote(String value) {
    return "`" + identifier(value) + "`";
  }

  private static IllegalArgumentException invalid(String suffix) {
    return new IllegalArgumentException("PERIOD_COMPARISON_" + suffix);
  }

  private PeriodComparisonSql() {}
}
