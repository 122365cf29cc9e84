/*
 * Builds a top-N-plus-remainder query for one dimension and one measure. It returns the top
 * categories by measure, one row aggregating every other category, and a guard row with the
 * smallest category measure, combined with UNION ALL and ordered by a level column. It reuses the
 * SELECT items, WHERE predicates and arguments already checked by AnalyticsSqlCompiler, and
 * applies the dialect's row-cap syntax through bounded.
 */
package cn.bririro.datagov.integration.tablefile;

import java.util.ArrayList;
import java.util.List;

final class CategoryRemainderSql {
  static final String LEVEL = "__aixun_category_level";
  static AnalyticsSqlCompiler.Compiled compile(String quote, String target, String limitStyle,
                                               List<String> select, List<String> outputs,
                                               List<String> where, List<String> args, int top) {
    if (top < 1 || top > 30 || outputs.size() != 2 || select.size() != 2 || outputs.stream()
        .anyMatch(output -> LEVEL.equalsIgnoreCase(output))) {
      throw new IllegalArgumentException("CATEGORY_REMAINDER_PLAN_INVALID");
    }
    String dimension = q(outputs.getFirst(), quote), measure = q(outputs.get(1), quote),
        level = q(LEVEL, quote);
    // Strips the trailing alias, e.g. SUM(`amount`) AS `total` gives SUM(`amount`), so the
    // aggregate can be reused in ORDER BY and in the remainder branch.
    String aggregate = select.get(1).substring(0, select.get(1).lastIndexOf(" AS "));
    String predicate = where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where);
    String grouped = "SELECT " + String.join(",", select) + " FROM " + target + predicate
        + " GROUP BY " + dimension;
    // Null measures and null categories are explicitly sorted last, so every dialect picks the
    // same top categories whatever its default null ordering.
    String order = " ORDER BY CASE WHEN " + aggregate + " IS NULL THEN 1 ELSE 0 END,"
        + aggregate + " DESC,CASE WHEN " + dimension + " IS NULL THEN 1 ELSE 0 END,"
        + dimension + " ASC";
    String topQuery = bounded(grouped + order, limitStyle, top);
    // Level 0: the top categories.
    String first = "SELECT " + dimension + "," + measure + ",0 AS " + level
        + " FROM (" + topQuery + ") " + q("__aixun_top_categories", quote);
    String selected = q("__aixun_selected_categories", quote),
        remaining = q("__aixun_remaining_source", quote);
    // The match is null-safe: a NULL category among the top ones also keeps the NULL rows out of
    // the remainder.
    String match = "(" + remaining + "." + dimension + "=" + selected + "." + dimension
        + " OR (" + remaining + "." + dimension + " IS NULL AND " + selected + "."
        + dimension + " IS NULL))";
    // Level 1: all rows outside the top categories, aggregated into one row.
    String other = "SELECT NULL AS " + dimension + "," + select.get(1) + ",1 AS " + level
        + " FROM " + target + " " + remaining + (predicate.isEmpty() ? " WHERE " : predicate + " AND ")
        + "NOT EXISTS (SELECT 1 FROM (" + topQuery + ") " + selected + " WHERE " + match
        + ") HAVING COUNT(*)>0";
    // Level 2: minimum measure over all categories.
    String guard = "SELECT NULL AS " + dimension + ",MIN(" + measure + ") AS " + measure
        + "," + "2 AS " + level + " FROM (" + grouped + ") "
        + q("__aixun_all_categories", quote);
    String sql = "SELECT * FROM (" + first + " UNION ALL " + other + " UNION ALL " + guard
        + ") " + q("__aixun_category_result", quote) + " ORDER BY " + level
        + " ASC,CASE WHEN " + measure + " IS NULL THEN 1 ELSE 0 END," + measure
        + " DESC,CASE WHEN " + dimension + " IS NULL THEN 1 ELSE 0 END," + dimension + " ASC";
    // The filter predicate appears four times in the combined query.
    var parameters = new ArrayList<String>(); for (int i = 0; i < 4; i++) parameters.addAll(args);
    // At most top + 2 rows can result (top categories, remainder and guard). The cap of top + 3
    // leaves one spare row, following the limit-plus-one convention, while the reported limit is
    // top + 2.
    return new AnalyticsSqlCompiler.Compiled(
        bounded(sql, limitStyle, top + 3), List.copyOf(parameters),
        List.of(outputs.getFirst(), outputs.get(1), LEVEL), top + 2);
  }
  /**
   * TOP style requires the input to start with "SELECT "; e.g. "SELECT a FROM t" with 5 becomes
   * "SELECT TOP 5 a FROM t".
   */
  private static String bounded(String sql, String style, int limit) {
    return switch (style) {
      case "LIMIT" -> sql + " LIMIT " + limit;
      case "FETCH" -> sql + " FETCH FIRST " + limit + " ROWS ONLY";
      case "TOP" -> "SELECT TOP " + limit + " " + sql.substring("SELECT ".length());
      default -> throw new IllegalArgumentException("CATEGORY_REMAINDER_DIALECT_INVALID");
    };
  }
  /**
   * Wraps without validating; the names passed here were already checked by the compiler or are
   * constants.
   */
  private static String q(String value, String quote) { return quote + value + quote; }
  private CategoryRemainderSql() { }
}
