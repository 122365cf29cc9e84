/*
 * Checks the fire times ScheduleCadence computes for calendar and interval cadences, and that
 * SchedulePolicy refuses a cron firing more often than once a minute. Each case builds a
 * definition through plan, asks for the next few instants after a fixed start and compares exact
 * UTC instants.
 */
package cn.bririro.datagov.integration.aischedule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class ScheduleCadenceTest {

    /**
     * Only trigger, zone, cadence and cron vary; the other fields are fixed.
     */
    private static ScheduleApi.Definition plan(String trigger, String zone, ScheduleApi.Cadence cadence, String cron) {
        return new ScheduleApi.Definition("n", "", "TEMPLATE", trigger, zone, "SKIP", cron, null, null, null, "p",
                Map.of(), List.of(), 16, 100, 10, 10, cadence);
    }

    /**
     * A cadence without a period runs as INTERVAL, otherwise as CALENDAR.
     */
    private static List<Instant> next(String zone, ScheduleApi.Cadence cadence, String after, int count) {
        return ScheduleCadence.next(plan(cadence.period() == null ? "INTERVAL" : "CALENDAR", zone, cadence, null),
                Instant.parse(after), count);
    }

    @Test
    void calendarCadencesSkipMissingDaysAndDaylightSavingGaps() {
        // Day 31 from 1 January gives 31 January, skips February and April, which lack a 31st,
        // then 31 March and 31 May.
        var monthly = new ScheduleApi.Cadence("MONTHLY", "08:00", null, 31, null, null, null, null);
        assertThat(next("UTC", monthly, "2025-01-01T00:00:00Z", 3)).containsExactly(Instant.parse("2025-01-31T08:00:00Z"),
                Instant.parse("2025-03-31T08:00:00Z"), Instant.parse("2025-05-31T08:00:00Z"));
        // 8 March is EST, so 07:30Z; 9 March's 02:30 falls in the spring-forward gap and is
        // skipped; 10 March is EDT, so 06:30Z.
        var daily = new ScheduleApi.Cadence("DAILY", "02:30", null, null, null, null, null, null);
        assertThat(next("America/New_York", daily, "2025-03-08T00:00:00Z", 2)).containsExactly(
                Instant.parse("2025-03-08T07:30:00Z"), Instant.parse("2025-03-10T06:30:00Z"));
        // Days 5 and 1 are Friday and Monday, in any order; the week holding the 8 January anchor
        // gives 6 and 10 January, the next week is skipped, then Monday 20.
        var biweekly = new ScheduleApi.Cadence("BIWEEKLY", "10:00", List.of(5, 1), null, null, LocalDate.of(2025, 1, 8), null, null);
        assertThat(next("UTC", biweekly, "2025-01-06T00:00:00Z", 3)).containsExactly(Instant.parse("2025-01-06T10:00:00Z"),
                Instant.parse("2025-01-10T10:00:00Z"), Instant.parse("2025-01-20T10:00:00Z"));
    }

    @Test
    void intervalsKeepToTheirAnchorAndCadencesUnderAMinuteAreRefused() {
        // Times keep to the anchor plus multiples of 15 minutes, so after 00:40 come 00:45 and
        // 01:00, not 00:55.
        var interval = new ScheduleApi.Cadence(null, null, null, null, null, null, 15, Instant.parse("2025-01-01T00:00:00Z"));
        assertThat(next("UTC", interval, "2025-01-01T00:40:00Z", 2))
                .containsExactly(Instant.parse("2025-01-01T00:45:00Z"), Instant.parse("2025-01-01T01:00:00Z"));
        var policy = new SchedulePolicy(JsonMapper.builder().build());
        // A seconds-first cron firing every 30 seconds fails with a message naming 60 seconds.
        assertThatThrownBy(() -> policy.normalize(plan("CRON", "UTC", null, "*/30 * * * * *"), Instant.now()))
                .hasMessageContaining("60秒");
    }
}
