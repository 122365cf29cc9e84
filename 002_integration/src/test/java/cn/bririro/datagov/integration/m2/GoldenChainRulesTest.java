/*
 * Unit tests, without a Spring context, of two rules. The first is how the orchestrator lets the
 * platform's own stage rows overrule a scheduler result. The second is that a Doris bounded read
 * whose query password cannot be read does not keep a concurrency permit.
 */
package cn.bririro.datagov.integration.m2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.m2.DolphinSchedulerAdapter.InstanceResult;
import cn.bririro.datagov.integration.m2.GoldenStageRepository.StageState;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Status reconciliation, and the permits of Doris's bounded reads. */
class GoldenChainRulesTest {
    static final InstanceResult SUCCESS = new InstanceResult("SUCCESS", NormalizedExternalStatus.SUCCEEDED, null, null);

    static StageState stage(String name, NormalizedExternalStatus status, String errorCode) {
        return new StageState(name, status, 1, false, errorCode, null);
    }

    @Test
    void schedulerSuccessGivesWayToFailedUnknownOrMissingStages() {
        var succeeded = stage("SEATUNNEL", NormalizedExternalStatus.SUCCEEDED, null);
        var unknown = stage("HIVE", NormalizedExternalStatus.UNKNOWN, null);
        var failed = stage("DORIS", NormalizedExternalStatus.FAILED, "DORIS_FAILED");

        // A failed stage wins over an unknown one, and its error code replaces the scheduler's.
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of(succeeded, unknown, failed)))
                .extracting(InstanceResult::status, InstanceResult::errorCode)
                .containsExactly(NormalizedExternalStatus.FAILED, "DORIS_FAILED");
        // Without a failure, any unknown stage turns the scheduler's success into UNKNOWN.
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of(succeeded, unknown)).status())
                .isEqualTo(NormalizedExternalStatus.UNKNOWN);
        // A stage still PENDING after a scheduler success is reported as its callback never having
        // run.
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS,
                List.of(succeeded, stage("FINALIZE", NormalizedExternalStatus.PENDING, null))).errorCode())
                .isEqualTo("DOLPHINSCHEDULER_CALLBACK_NOT_EXECUTED");
        // Having no stage rows at all is not a success either.
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of()).status())
                .isEqualTo(NormalizedExternalStatus.FAILED);
        // When every stage succeeded, or the scheduler itself failed, the same result object is
        // returned unchanged.
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of(succeeded))).isSameAs(SUCCESS);
        var failure = new InstanceResult("FAILURE", NormalizedExternalStatus.FAILED, "DOLPHINSCHEDULER_FAILURE", null);
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(failure, List.of(succeeded))).isSameAs(failure);
    }

    /** A query password that can't be read fails each read with that cause, holding no permit. */
    @Test
    void aBoundedReadWhoseSecretIsMissingHoldsNoPermit(@TempDir Path secretRoot) {
        var properties = new M2IntegrationProperties();
        properties.setSecretRoot(secretRoot.toString());
        properties.getDoris().setQueryPasswordRef("file:///missing/doris-query?version=1");
        // With a single permit, a second call could not get through if the first had kept it. The
        // loop makes two calls, and both must fail with the secret error.
        properties.getDoris().setMaxConcurrency(1);
        var doris = new DorisAdapter(properties, new M2SecretReader(properties), null);
        for (int call = 0; call < 2; call++) {
            assertThatThrownBy(() -> doris.boundedQuery("M2-GOLDEN-0001", 1, 1, 1, 0))
                    .hasMessage("Secret material is unavailable");
        }
    }
}
