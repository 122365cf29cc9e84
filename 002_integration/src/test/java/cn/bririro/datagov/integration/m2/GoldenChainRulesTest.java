package cn.bririro.datagov.integration.m2;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.m2.DolphinSchedulerAdapter.InstanceResult;
import cn.bririro.datagov.integration.m2.GoldenStageRepository.StageState;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Status reconciliation: a scheduler success stands only when every platform stage row succeeded. */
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

        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of(succeeded, unknown, failed)))
                .extracting(InstanceResult::status, InstanceResult::errorCode)
                .containsExactly(NormalizedExternalStatus.FAILED, "DORIS_FAILED");
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of(succeeded, unknown)).status())
                .isEqualTo(NormalizedExternalStatus.UNKNOWN);
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS,
                List.of(succeeded, stage("FINALIZE", NormalizedExternalStatus.PENDING, null))).errorCode())
                .isEqualTo("DOLPHINSCHEDULER_CALLBACK_NOT_EXECUTED");
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of()).status())
                .isEqualTo(NormalizedExternalStatus.FAILED);
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(SUCCESS, List.of(succeeded))).isSameAs(SUCCESS);
        var failure = new InstanceResult("FAILURE", NormalizedExternalStatus.FAILED, "DOLPHINSCHEDULER_FAILURE", null);
        assertThat(M2GoldenOrchestrator.enforcePlatformStages(failure, List.of(succeeded))).isSameAs(failure);
    }
}
