/*
 * Calls the chain-metric observation service over its remote interface and checks two outcomes. A
 * well-formed command over an exact 31-day window reports UNSUPPORTED with
 * CHAIN_METRIC_RUNTIME_NOT_CONFIGURED. Each of three malformed commands reports UNKNOWN with
 * CHAIN_METRIC_COMMAND_INVALID.
 */
package cn.bririro.datagov.integration.chainmetric;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.chainmetric.ChainMetricObservationService;
import cn.bririro.datagov.integration.api.chainmetric.ChainMetricObservationService.ObservationCommand;
import cn.bririro.datagov.integration.api.chainmetric.ChainMetricObservationService.OwnerRunReference;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChainMetricObservationTest extends IntegrationTestSupport {

    @Test
    void aValidCommandIsUnsupportedAndAnInvalidOneUnknown() {
        var service = dubbo(ChainMetricObservationService.class, null, null);
        // The window is exactly 31 days, the span the valid command uses.
        Instant to = Instant.now(), from = to.minus(Duration.ofDays(31));
        var run = new OwnerRunReference("SCHEDULING", 11, "owner:task-1", "SUCCEEDED");

        var valid = service.observe(new ObservationCommand(1, 1, 100, from, to, "SCHEDULING", List.of(run)));
        assertThat(valid.status()).isEqualTo("UNSUPPORTED");
        assertThat(valid.code()).isEqualTo("CHAIN_METRIC_RUNTIME_NOT_CONFIGURED");

        // The malformed commands are: a window one second longer than 31 days with no owner, the
        // same run listed twice with no owner, and owner "ELSEWHERE" with no runs.
        for (var invalid : List.of(
                new ObservationCommand(1, 1, 100, from.minusSeconds(1), to, null, List.of(run)),
                new ObservationCommand(1, 1, 100, from, to, null, List.of(run, run)),
                new ObservationCommand(1, 1, 100, from, to, "ELSEWHERE", List.of()))) {
            var result = service.observe(invalid);
            assertThat(result.status()).isEqualTo("UNKNOWN");
            assertThat(result.code()).isEqualTo("CHAIN_METRIC_COMMAND_INVALID");
        }
    }
}
