package cn.bririro.datagov.integration.api.tablefile;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/** A bounded analytics plan over one table or view, and its result. */
public final class AnalyticsQuery {

    private AnalyticsQuery() {
    }

    /** Runs a plan against a table-file object through its connection profile. */
    public record Command(long actorId, TableFileIntegrationService.ConnectionProfile connection, String catalog,
                          String namespace, String table, List<String> allowedColumns, Plan plan)
            implements Serializable {}

    /**
     * Either a plain projection of {@code columns} or {@code measures} grouped by {@code dimensions}, with
     * optional filters, sort, category remainder, time bucket, period comparison or relative window.
     */
    public record Plan(List<String> columns, List<String> dimensions, List<Measure> measures, List<Filter> filters,
                       List<Sort> sort, int limit, boolean pivotTotals, CategoryRemainder categoryRemainder,
                       TimeBucket timeBucket, PeriodComparison comparison, RelativeWindow relativeWindow,
                       Integer maxExecutionSeconds) implements Serializable {

        public Plan(List<String> columns, List<String> dimensions, List<Measure> measures, List<Filter> filters,
                    List<Sort> sort, int limit, boolean pivotTotals, CategoryRemainder categoryRemainder,
                    TimeBucket timeBucket) {
            this(columns, dimensions, measures, filters, sort, limit, pivotTotals, categoryRemainder, timeBucket,
                    null, null, null);
        }

        public Plan(List<String> columns, List<String> dimensions, List<Measure> measures, List<Filter> filters,
                    List<Sort> sort, int limit) {
            this(columns, dimensions, measures, filters, sort, limit, false, null, null);
        }
    }

    public record Measure(String field, String aggregate, String alias) implements Serializable {}

    public record Filter(String field, String operator, List<String> values) implements Serializable {}

    public record Sort(String field, String direction) implements Serializable {}

    /** Keeps the top categories and folds the rest into one remainder row. */
    public record CategoryRemainder(int top) implements Serializable {}

    /** Buckets a date dimension by DAY, WEEK, MONTH, QUARTER, YEAR or fiscal periods. */
    public record TimeBucket(String field, String unit, Integer fiscalStartMonth) implements Serializable {}

    /** Compares a fixed date window with the same window of the previous year. */
    public record PeriodComparison(String mode, String startDate, String endDateExclusive,
                                   List<ComparisonOutput> outputs) implements Serializable {}

    public record ComparisonOutput(String measureAlias, String baselineAlias, String differenceAlias,
                                   String rateAlias) implements Serializable {}

    /** The last {@code count} units up to today in {@code timeZone}, as the dates of that window. */
    public record RelativeWindow(String field, String unit, int count, String timeZone, String startDate,
                                 String endDateExclusive) implements Serializable {}

    public record Result(String state, List<String> columns, List<Map<String, String>> rows, boolean truncated,
                         LocalDateTime observedAt, String code, long executionMillis, TimeBucket timeBucket,
                         String proof, PeriodComparison comparison, RelativeWindow relativeWindow,
                         Integer executionBudgetSeconds) implements Serializable {

        public Result(String state, List<String> columns, List<Map<String, String>> rows, boolean truncated,
                      LocalDateTime observedAt, String code) {
            this(state, columns, rows, truncated, observedAt, code, 0, null, null, null, null, null);
        }
    }
}
