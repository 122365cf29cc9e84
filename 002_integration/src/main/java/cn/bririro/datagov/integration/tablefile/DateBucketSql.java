/*
 * Validates a plan's time-bucket request and rewrites the bucketed dimension into a MySQL
 * expression that truncates the date to the start of its day, week, month, quarter, year or fiscal
 * period.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;

import java.util.Set;

final class DateBucketSql {
  static void validate(AnalyticsQuery.Plan plan) {
    AnalyticsQuery.TimeBucket bucket = plan.timeBucket();
    if (bucket == null) return;
    // The bucket field must be one of the dimensions and the plan must aggregate. Bucketing cannot
    // be combined with pivot totals or a category remainder.
    if (bucket.field() == null || !bucket.field().matches("[A-Za-z_][A-Za-z0-9_]{0,127}") || bucket.unit() == null
        || !Set.of("DAY", "WEEK", "MONTH", "QUARTER", "YEAR", "FISCAL_QUARTER", "FISCAL_YEAR")
        .contains(bucket.unit())
        || plan.dimensions() == null || !plan.dimensions().contains(bucket.field())
        || plan.measures() == null || plan.measures().isEmpty() || plan.pivotTotals()
        || plan.categoryRemainder() != null) {
      throw new IllegalArgumentException("TIME_BUCKET_PLAN_INVALID");
    }
    boolean fiscal = bucket.unit().startsWith("FISCAL_");
    // A fiscal start month from 1 to 12 is required for fiscal units and forbidden for all others.
    if (fiscal && (bucket.fiscalStartMonth() == null || bucket.fiscalStartMonth() < 1
        || bucket.fiscalStartMonth() > 12) || !fiscal && bucket.fiscalStartMonth() != null) {
      throw new IllegalArgumentException("TIME_BUCKET_FISCAL_MONTH_INVALID");
    }
  }
  static String expression(AnalyticsQuery.TimeBucket bucket, String field, String quoted) {
    // Any dimension other than the bucket field passes through unchanged.
    if (bucket == null || !bucket.field().equals(field)) return quoted;
    return switch (bucket.unit()) {
      case "DAY" -> quoted;
      // WEEKDAY counts Monday as 0, so weeks start on Monday.
      case "WEEK" -> "DATE_SUB(" + quoted + ", INTERVAL WEEKDAY(" + quoted + ") DAY)";
      case "MONTH" -> month(quoted);
      // For month 5, MOD(4,3) = 1, so the first of the month moves back one month to the start of
      // month 4.
      case "QUARTER" -> "DATE_SUB(" + month(quoted) + ", INTERVAL MOD(MONTH(" + quoted + ")-1,3) MONTH)";
      case "YEAR" -> "DATE_SUB(" + quoted + ", INTERVAL (DAYOFYEAR(" + quoted + ")-1) DAY)";
      case "FISCAL_QUARTER" -> fiscal(bucket, quoted, 3);
      case "FISCAL_YEAR" -> fiscal(bucket, quoted, 12);
      default -> throw new IllegalArgumentException("TIME_BUCKET_UNIT_INVALID");
    };
  }
  private static String month(String field) {
    return "DATE_SUB(" + field + ", INTERVAL (DAYOFMONTH(" + field + ")-1) DAY)";
  }
  private static String fiscal(AnalyticsQuery.TimeBucket bucket, String field, int months) {
    Integer start = bucket.fiscalStartMonth();
    if (start == null || start < 1 || start > 12) {
      throw new IllegalArgumentException("TIME_BUCKET_FISCAL_MONTH_INVALID");
    }
    // Adding 12 keeps the MOD argument non-negative. With start 4, a date in month 2 gives
    // MOD(10,3) = 1 for quarters (start of month 1) and MOD(10,12) = 10 for years (start of month
    // 4 in the previous year).
    return "DATE_SUB(" + month(field) + ", INTERVAL MOD(MONTH(" + field + ")-" + start
        + "+12," + months + ") MONTH)";
  }
  private DateBucketSql() { }
}
