/*
 * Declares storage for the evidence of one metric-calculation run across its lifecycle: preparing
 * the request, binding the scheduling submission, claiming a callback, completing with a result or
 * recording a failure, and reading back stored evidence for status and history. Runs are keyed by
 * a long runId throughout. The records bind a run to the versions and SHA-256 digests of its
 * calculation, snapshot, semantic model, schedule, source and plan, so stored evidence can be
 * matched against later callbacks.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.metriccalculation.MetricHistoryResultDirectory;
import cn.bririro.datagov.integration.api.scheduling.SchedulingIntegrationService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

interface MetricCalculationEvidenceStore {
    StoreOutcome prepare(RequestEvidence request);
    StoreOutcome bindSubmission(long runId, String queryDefinitionCode, SchedulingIntegrationService.Outcome outcome);
    /**
     * The returned ClaimState tells the caller whether it won the claim, is replaying, finds work
     * in progress or was refused.
     */
    ClaimOutcome claim(CallbackIdentity identity);
    StoreOutcome complete(ResultEvidence result);
    /**
     * The retryable flag is recorded with the failure code and message; nothing is returned to the
     * caller.
     */
    void fail(long runId, String code, String message, boolean retryable);
    /**
     * Takes the scheduling outcome already reconciled by the caller alongside the status command.
     */
    StoredEvidence result(MetricCalculationIntegrationService.StatusCommand command,
                          SchedulingIntegrationService.Outcome reconciled);
    StoredEvidence history(MetricHistoryResultDirectory.Request request);

    record RequestEvidence(long runId,
                           long actorId,
                           long organizationId,
                           long departmentId,
                           String idempotencyKey,
                           String requestSha256,
                           long calculationId,
                           long calculationVersion,
                           long snapshotId,
                           String definitionSha256,
                           String formulaSha256,
                           long semanticModelId,
                           long semanticModelVersion,
                           String semanticModelSha256,
                           long scheduleId,
                           long scheduleVersion,
                           String scheduleSha256,
                           long sourceId,
                           long sourceVersion,
                           String sourceReference,
                           String sourceStructureSha256,
                           String structuredPlanJson,
                           String structuredPlanSha256,
                           int maximumDimensionSlices,
                           long maximumResultBytes,
                           int maximumDurationSeconds) {
    }

    record CallbackIdentity(long runId,
                            long scheduleId,
                            long snapshotId,
                            String snapshotSha256,
                            long calculationId,
                            String sourceBinding,
                            String formulaSha256,
                            LocalDate businessDate,
                            String callbackSha256) {
    }

    record ResultEvidence(long runId,
                          String requestSha256,
                          String callbackSha256,
                          long sourceId,
                          long sourceVersion,
                          String sourceReference,
                          String sourceStructureSha256,
                          String formulaSha256,
                          LocalDate businessDate,
                          BigDecimal metricValue,
                          long observedRows,
                          long resultBytes,
                          int dimensionSliceCount,
                          String resultSummaryJson,
                          String resultSummarySha256,
                          String evidenceRef,
                          String evidenceSha256,
                          LocalDateTime observedAt) {
    }

    /**
     * Success always carries a null errorCode; rejected always carries accepted false with the
     * given code.
     */
    record StoreOutcome(boolean accepted, String errorCode) {
        static StoreOutcome success() {
            return new StoreOutcome(true, null);
        }

        static StoreOutcome rejected(String code) {
            return new StoreOutcome(false, code);
        }
    }

    enum ClaimState { CLAIMED, REPLAY, IN_PROGRESS, REJECTED }

    /**
     * Carries the request evidence next to the claim state, plus an error code for refusals.
     */
    record ClaimOutcome(ClaimState state, RequestEvidence request, String errorCode) {
    }

    /**
     * Joins request and result evidence with the external project, definition and instance
     * identifiers.
     */
    record StoredEvidence(RequestEvidence request,
                          ResultEvidence result,
                          String externalProjectCode,
                          String externalDefinitionCode,
                          String externalInstanceId) {
    }
}
