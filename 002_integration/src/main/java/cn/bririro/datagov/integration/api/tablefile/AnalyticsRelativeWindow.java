package cn.bririro.datagov.integration.api.tablefile;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/** Checks that a relative window is well formed and that its dates are the current window. */
public final class AnalyticsRelativeWindow {

    private static final Map<String, Integer> LIMITS = Map.of("DAY", 3660, "WEEK", 520, "MONTH", 120,
            "QUARTER", 40, "YEAR", 10);

    private AnalyticsRelativeWindow() {
    }

    /**
     * The window ends after today in its time zone and starts {@code count} units earlier; any other dates, an
     * unknown unit, a count out of range or an unknown zone are refused.
     */
    public static void verify(AnalyticsQuery.RelativeWindow window) {
        if (window == null || window.field() == null || !window.field().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")
                || window.unit() == null || !LIMITS.containsKey(window.unit()) || window.count() < 1
                || window.count() > LIMITS.get(window.unit()) || window.timeZone() == null) {
            throw invalid();
        }
        try {
            LocalDate end = LocalDate.now(ZoneId.of(window.timeZone())).plusDays(1);
            LocalDate start = switch (window.unit()) {
                case "DAY" -> end.minusDays(window.count());
                case "WEEK" -> end.minusWeeks(window.count());
                case "MONTH" -> end.minusMonths(window.count());
                case "QUARTER" -> end.minus(3L * window.count(), ChronoUnit.MONTHS);
                default -> end.minusYears(window.count());
            };
            if (!start.toString().equals(window.startDate()) || !end.toString().equals(window.endDateExclusive())) {
                throw invalid();
            }
        } catch (DateTimeException exception) {
            throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("RELATIVE_WINDOW_INVALID");
    }
}
