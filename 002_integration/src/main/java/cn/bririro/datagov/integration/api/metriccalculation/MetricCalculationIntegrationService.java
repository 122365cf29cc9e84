package cn.bririro.datagov.integration.api.metriccalculation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/** Submits a metric's bounded aggregate over one Doris table to the scheduler and reports its verified result. */
public interface MetricCalculationIntegrationService {

    Outcome submit(SubmitCommand command);

    Outcome status(StatusCommand command);

    enum State { SUBMITTED, RUNNING, SUCCEEDED, FAILED, CANCELED, UNSUPPORTED, UNKNOWN }

    /** A Doris table named {@code internal.<database>.<table>}. */
    record SourceReference(String reference) implements Serializable {}

    /** One node of the structured formula: METRIC, SEMANTIC_MODEL, DIMENSION, FILTER, AGGREGATE, WINDOW or ARITHMETIC. */
    record FormulaNode(String nodeKey, String nodeType, String fieldReference, String operator, List<String> values,
                       List<String> dependencies) implements Serializable {}

    record Limits(int maximumDimensionSlices, long maximumResultBytes, int maximumDurationSeconds)
            implements Serializable {}

    /** One run of a calculation at a frozen snapshot, with the digests of everything it was built from. */
    record SubmitCommand(long runId, long actorId, long organizationId, long departmentId, String idempotencyKey,
                         String requestSha256, long calculationId, long calculationVersion, long snapshotId,
                         String definitionSha256, String formulaSha256, long semanticModelId,
                         long semanticModelVersion, String semanticModelSha256, long scheduleId, long scheduleVersion,
                         String scheduleSha256, List<SourceReference> sources, List<FormulaNode> formulaNodes,
                         Limits limits) implements Serializable {}

    record StatusCommand(long runId, long actorId, long organizationId, long departmentId, long calculationId,
                         long snapshotId, String requestSha256, String externalProjectCode,
                         String externalDefinitionCode, String externalInstanceId) implements Serializable {}

    record PhysicalSourceVersion(long sourceId, long sourceVersion, String reference, String structureSha256,
                                 LocalDateTime observedAt) implements Serializable {}

    record DimensionValue(String dimension, String value) implements Serializable {}

    record DimensionSlice(List<DimensionValue> dimensions, BigDecimal metricValue) implements Serializable {}

    record ResultSummary(BigDecimal metricValue, long observedRows, long resultBytes, boolean truncated,
                         List<DimensionSlice> dimensionSlices) implements Serializable {}

    /** The run's state with the scheduler's ids; evidence and summary only when the result was verified. */
    record Outcome(State state, String externalProjectCode, String externalDefinitionCode, String externalInstanceId,
                   String sourceStatus, String evidenceRef, String evidenceSha256, LocalDateTime observedAt,
                   ResultSummary resultSummary, String resultSummarySha256,
                   List<PhysicalSourceVersion> physicalSources, String errorCode, String errorSummary)
            implements Serializable {

        public static Outcome unsupported(String errorCode, String errorSummary) {
            return new Outcome(State.UNSUPPORTED, null, null, null, "UNSUPPORTED", null, null, LocalDateTime.now(),
                    null, null, List.of(), errorCode, errorSummary);
        }

        public static Outcome notConfigured(String errorCode, String errorSummary) {
            return new Outcome(State.UNSUPPORTED, null, null, null, "NOT_CONFIGURED", null, null,
                    LocalDateTime.now(), null, null, List.of(), errorCode, errorSummary);
        }
    }
}
