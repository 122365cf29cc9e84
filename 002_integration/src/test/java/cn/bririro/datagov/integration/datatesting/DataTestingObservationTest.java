/*
 * Sends observation commands to the Dubbo service and checks how each is classified. A well-formed
 * unit test of a code object comes back UNSUPPORTED, a well-formed assertion test on a table file
 * comes back UNKNOWN, and malformed commands are rejected, so no case yields a pass.
 */
package cn.bririro.datagov.integration.datatesting;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.datatesting.DataTestingObservationService;
import cn.bririro.datagov.integration.api.datatesting.DataTestingObservationService.ObservationCommand;
import cn.bririro.datagov.integration.api.datatesting.DataTestingObservationService.Target;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataTestingObservationTest extends IntegrationTestSupport {
    private static final String SHA = "ab".repeat(32);

    /**
     * Only the test type, owner kind, assertion count and assertion kinds vary between commands,
     * and SHA fills both digest fields.
     */
    private static ObservationCommand command(String type, String owner, int assertions, List<String> kinds) {
        return new ObservationCommand(1, 1, 100, 5, SHA, type, new Target(owner, 9, "v1", SHA), 10, assertions, kinds, List.of());
    }

    @Test
    void unitTestsOfCodeAreUnsupportedOtherValidTestsUnknownAndNoneEverPasses() {
        var service = dubbo(DataTestingObservationService.class, null, null);

        var unit = service.observe(command("UNIT", "CODE_OBJECT", 0, List.of()));
        assertThat(unit.status()).isEqualTo("UNSUPPORTED");
        assertThat(unit.code()).isEqualTo("DATA_TEST_SQL_BRIDGE_UNAVAILABLE");

        var assertion = service.observe(command("ASSERTION", "TABLE_FILE", 2, List.of("ROW_COUNT", "UNIQUE")));
        assertThat(assertion.status()).isEqualTo("UNKNOWN");
        assertThat(assertion.code()).isEqualTo("DATA_TEST_SAFE_OBSERVER_UNAVAILABLE");

        // Each of these is rejected: an assertion test on a code object, a duplicated kind, and a
        // unit test that declares an assertion.
        for (var invalid : List.of(command("ASSERTION", "CODE_OBJECT", 1, List.of("SCHEMA")),
                command("ASSERTION", "TABLE_FILE", 2, List.of("SCHEMA", "SCHEMA")),
                command("UNIT", "CODE_OBJECT", 1, List.of()))) {
            assertThat(service.observe(invalid).code()).isEqualTo("DATA_TEST_COMMAND_REJECTED");
        }
    }
}
