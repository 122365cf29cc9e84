/*
 * Compiles a plan carrying a relative date window for MySQL or MariaDB. The window becomes two
 * added filters on its field, start inclusive and end exclusive, and the rewritten plan goes to
 * AnalyticsSqlCompiler. The window must pass AnalyticsRelativeWindow.verify, the plan must have no
 * comparison, and the field must be in allowedColumns. The returned Compiled copies the compiler's
 * SQL, parameters, columns, limit, time bucket and execution seconds, and carries the window.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsRelativeWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class RelativeWindowSql {
  static AnalyticsSqlCompiler.Compiled compile(AnalyticsQuery.Plan plan, List<String> allowedColumns,
      String engine, String database, String schema, String table) {
    if (!Set.of("MYSQL", "MARIADB").contains(engine)) {
      throw new IllegalArgumentException("RELATIVE_WINDOW_ENGINE_UNSUPPORTED");
    }
    AnalyticsQuery.RelativeWindow window = plan.relativeWindow();
    AnalyticsRelativeWindow.verify(window);
    // A null filter list is rejected here rather than copied. A window field outside
    // allowedColumns fails before any SQL is built.
    if (plan.comparison() != null || allowedColumns == null || !allowedColumns.contains(window.field()) || plan.filters() == null) {
      throw new IllegalArgumentException("RELATIVE_WINDOW_PLAN_INVALID");
    }
    ArrayList<AnalyticsQuery.Filter> filters = new ArrayList<>(plan.filters());
    filters.add(new AnalyticsQuery.Filter(window.field(), "GTE", List.of(window.startDate())));
    filters.add(new AnalyticsQuery.Filter(window.field(), "LT", List.of(window.endDateExclusive())));
    // Every other plan setting is kept, including sort, limit and totals. Two slots after the time
    // bucket are passed as null.
    AnalyticsQuery.Plan compiledPlan = new AnalyticsQuery.Plan(plan.columns(), plan.dimensions(),
        plan.measures(), List.copyOf(filters), plan.sort(), plan.limit(), plan.pivotTotals(),
        plan.categoryRemainder(), plan.timeBucket(), null, null, plan.maxExecutionSeconds());
    AnalyticsSqlCompiler.Compiled compiled = AnalyticsSqlCompiler.compileForSource(compiledPlan,
        allowedColumns, engine, database, schema, table);
    return new AnalyticsSqlCompiler.Compiled(compiled.sql(), compiled.parameters(),
        compiled.columns(), compiled.limit(), compiled.timeBucket(), null, window,
        compiled.maxExecutionSeconds());
  }
  private RelativeWindowSql() {}
}
