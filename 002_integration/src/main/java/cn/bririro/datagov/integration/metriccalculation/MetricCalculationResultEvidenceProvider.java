/*
 * Defines the steps of producing metric result evidence. The steps are preparing against the
 * resolved source versions, binding a scheduling submission to a run, executing a scheduled
 * callback, and reporting the outcome for a status query. configured reports whether an
 * implementation is usable at all. Preparation and binding outcomes carry a success flag plus
 * error details, and the factory methods fix the pairing between them.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.scheduling.SchedulingIntegrationService;

import java.time.LocalDate;
import java.util.List;

interface MetricCalculationResultEvidenceProvider {
    boolean configured();

    PrepareOutcome prepare(
            MetricCalculationIntegrationService.SubmitCommand command,
            List<MetricCalculationIntegrationService.PhysicalSourceVersion> sourceVersions);

    BindingOutcome bindSubmission(
            long runId,
            String submissionId,
            SchedulingIntegrationService.Outcome schedulingOutcome);

    CallbackOutcome execute(CallbackCommand command);

    MetricCalculationIntegrationService.Outcome result(
            MetricCalculationIntegrationService.StatusCommand command,
            SchedulingIntegrationService.Outcome schedulingOutcome);

    /**
     * A successful outcome has null errorCode and errorSummary; rejected carries both, with
     * prepared false.
     */
    record PrepareOutcome(boolean prepared, String errorCode, String errorSummary) {
        static PrepareOutcome success() {
            return new PrepareOutcome(true, null, null);
        }

        static PrepareOutcome rejected(String code, String summary) {
            return new PrepareOutcome(false, code, summary);
        }
    }

    /**
     * bound true pairs with a null errorCode; rejected sets only the code, with no summary.
     */
    record BindingOutcome(boolean bound, String errorCode) {
        static BindingOutcome success() {
            return new BindingOutcome(true, null);
        }

        static BindingOutcome rejected(String code) {
            return new BindingOutcome(false, code);
        }
    }

    record CallbackOutcome(boolean succeeded, String errorCode) {
    }

    /**
     * Identifies one scheduled execution: the run, schedule and snapshot with its hash, the
     * calculation, its source binding and formula hash, and the business date to compute.
     */
    record CallbackCommand(
            long runId,
            long scheduleId,
            long snapshotId,
            String snapshotSha256,
            long calculationId,
            String sourceBinding,
            String formulaSha256,
            LocalDate businessDate) {
    }
}
