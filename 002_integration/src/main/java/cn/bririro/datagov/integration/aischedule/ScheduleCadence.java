/*
 * Validates schedule cadences and computes upcoming run instants from them. normalize checks a
 * CALENDAR or INTERVAL cadence and returns a copy holding only the fields its period uses. next
 * normalizes a definition's cadence again, then either steps a fixed interval from an anchor
 * instant or walks calendar days in the definition's time zone. Both paths clip results to the
 * definition's validity window, and rule violations are raised as bad-request ScheduleExceptions.
 */
package cn.bririro.datagov.integration.aischedule;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ScheduleCadence {
    private ScheduleCadence() {
    }

    /**
     * Any other trigger yields null, so only these two kinds carry a cadence. Weekdays use ISO
     * numbering, 1 for Monday to 7 for Sunday, matching DayOfWeek.getValue in matches and
     * interval.
     */
    static ScheduleApi.Cadence normalize(String trigger, ScheduleApi.Cadence c) {
        if (!Set.of("CALENDAR", "INTERVAL").contains(trigger)) {
            return null;
        }
        if (c == null) {
            throw ScheduleException.invalid("请选择周期配置");
        }
        List<Integer> days = c.weekdays() == null ? List.of() : c.weekdays();
        if (days.size() > 7 || days.stream().anyMatch(d -> d == null || d < 1 || d > 7)
                || new HashSet<>(days).size() != days.size()) {
            throw ScheduleException.invalid("星期选项无效");
        }
        // Sorted so equal selections normalize alike, for example [5, 1, 3] becomes [1, 3, 5].
        days = days.stream().sorted().toList();
        if (trigger.equals("INTERVAL")) {
            if (c.intervalMinutes() == null || c.intervalMinutes() < 1 || c.intervalMinutes() > 10_080
                    || c.anchorAt() == null || c.anchorAt().isBefore(Instant.parse("1900-01-01T00:00:00Z"))
                    || c.anchorAt().isAfter(Instant.parse("2200-01-01T00:00:00Z"))) {
                throw ScheduleException.invalid("间隔需为1至10080分钟，并指定有效起算时间");
            }
            // Only weekdays, interval and anchor are kept, so calendar fields sent with an
            // INTERVAL trigger are dropped.
            return new ScheduleApi.Cadence(null, null, days, null, null, null, c.intervalMinutes(), c.anchorAt());
        }
        // The time must be 24-hour HH:mm with two digits each, so 09:30 passes while 9:30 and
        // 24:00 fail.
        if (c.period() == null || !Set.of("DAILY", "WEEKLY", "BIWEEKLY", "MONTHLY", "YEARLY").contains(c.period())
                || c.time() == null || !c.time().matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            throw ScheduleException.invalid("周期或执行时间无效");
        }
        boolean weekly = Set.of("WEEKLY", "BIWEEKLY").contains(c.period());
        if (weekly && days.isEmpty()) {
            throw ScheduleException.invalid("请选择至少一个星期");
        }
        if (c.period().equals("BIWEEKLY") && (c.anchorDate() == null
                || c.anchorDate().getYear() < 1900 || c.anchorDate().getYear() > 2200)) {
            throw ScheduleException.invalid("双周需要起算周日期");
        }
        boolean monthly = Set.of("MONTHLY", "YEARLY").contains(c.period());
        if (monthly && (c.day() == null || c.day() < 1 || c.day() > 31)) {
            throw ScheduleException.invalid("日期需为1至31日");
        }
        // maxLength allows 29 for February, so a yearly rule on day 29 of month 2 is accepted and
        // in matches fires only in leap years.
        if (c.period().equals("YEARLY") && (c.month() == null || c.month() < 1 || c.month() > 12
                || c.day() > Month.of(c.month()).maxLength())) {
            throw ScheduleException.invalid("月份和日期无效");
        }
        // Biweekly anchors are aligned to the Monday of their week
        return new ScheduleApi.Cadence(c.period(), c.time(), weekly ? days : List.of(),
                monthly ? c.day() : null, c.period().equals("YEARLY") ? c.month() : null,
                c.period().equals("BIWEEKLY")
                        ? c.anchorDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) : null,
                null, null);
    }

    /**
     * Returns up to count runs in time order, each strictly after the later of after and validFrom
     * and strictly before validUntil.
     */
    static List<Instant> next(ScheduleApi.Definition d, Instant after, int count) {
        if (count < 1 || count > 100) {
            throw ScheduleException.invalid("预览数量无效");
        }
        ScheduleApi.Cadence c = normalize(d.trigger(), d.cadence());
        var zone = ZoneId.of(d.timezone());
        // Step back one nanosecond so that a run exactly at validFrom is included
        Instant base = d.validFrom() != null && d.validFrom().isAfter(after)
                ? d.validFrom().minusNanos(1) : after;
        if (d.validUntil() != null && !d.validUntil().isAfter(base)) {
            return List.of();
        }
        if (d.trigger().equals("INTERVAL")) {
            return interval(d, c, base, zone, count);
        }
        // Scanning starts on base's local date so a run later that same day is found; earlier
        // times that day fail the isAfter check below.
        LocalDate date = base.atZone(zone).toLocalDate();
        LocalTime time = LocalTime.parse(c.time());
        var result = new ArrayList<Instant>();
        // At most 366*40 days, about forty years, are scanned, so a sparse rule ends with fewer
        // than count results instead of looping on.
        for (int scanned = 0; scanned < 366 * 40 && result.size() < count && (d.validUntil() == null
                || !date.isAfter(d.validUntil().atZone(zone).toLocalDate())); scanned++, date = date.plusDays(1)) {
            if (matches(c, date)) {
                LocalDateTime local = date.atTime(time);
                List<ZoneOffset> offsets = zone.getRules().getValidOffsets(local);
                // Local times skipped by a daylight saving gap produce no run
                if (offsets.isEmpty()) {
                    continue;
                }
                // In an autumn overlap the local time has two valid offsets; taking the first
                // listed gives one run that day instead of two.
                Instant value = local.toInstant(offsets.getFirst());
                if (value.isAfter(base) && (d.validUntil() == null || value.isBefore(d.validUntil()))) {
                    result.add(value);
                }
            }
        }
        return List.copyOf(result);
    }

    private static boolean matches(ScheduleApi.Cadence c, LocalDate date) {
        return switch (c.period()) {
            case "DAILY" -> true;
            case "WEEKLY" -> c.weekdays().contains(date.getDayOfWeek().getValue());
            // Example: with anchor Monday A, a Wednesday in A's week is 0 weeks away and matches,
            // one a week later is 1 week away and is skipped, and one two weeks later matches
            // again.
            case "BIWEEKLY" -> !date.isBefore(c.anchorDate())
                    && c.weekdays().contains(date.getDayOfWeek().getValue())
                    && Math.floorMod(ChronoUnit.WEEKS.between(c.anchorDate(),
                    date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))), 2) == 0;
            // Day 31 is never clamped, so months with fewer days have no run.
            case "MONTHLY" -> date.getDayOfMonth() == c.day();
            case "YEARLY" -> date.getMonthValue() == c.month() && date.getDayOfMonth() == c.day();
            default -> false;
        };
    }

    private static List<Instant> interval(ScheduleApi.Definition d, ScheduleApi.Cadence c, Instant base, ZoneId zone,
            int count) {
        long seconds = c.intervalMinutes() * 60L;
        // Example: anchor 10:00, 15-minute interval, base 10:40 gives 2400/900 = 2 and cursor
        // 10:30, which is not after base, so the first run is 10:45. A base before the anchor
        // gives a negative quotient clamped to 0, making the anchor the first run.
        long index = Math.max(0, Math.floorDiv(Duration.between(c.anchorAt(), base).getSeconds(), seconds));
        Instant cursor = c.anchorAt().plusSeconds(index * seconds);
        if (!cursor.isAfter(base)) {
            cursor = cursor.plusSeconds(seconds);
        }
        var result = new ArrayList<Instant>();
        // The cap allows 10080 steps per requested run plus one, bounding work when the weekday
        // filter rejects most steps.
        for (int scanned = 0; scanned < 10_080 * (count + 1) && result.size() < count
                && (d.validUntil() == null || cursor.isBefore(d.validUntil())); scanned++,
                cursor = cursor.plusSeconds(seconds)) {
            // Weekdays are judged in the definition's zone, so a step near midnight may fall on a
            // different weekday than its UTC date.
            if (c.weekdays().isEmpty() || c.weekdays().contains(cursor.atZone(zone).getDayOfWeek().getValue())) {
                result.add(cursor);
            }
        }
        return List.copyOf(result);
    }
}
