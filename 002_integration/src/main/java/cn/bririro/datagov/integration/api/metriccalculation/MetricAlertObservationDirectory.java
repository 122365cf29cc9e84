/*
 * Alert evaluation looks up one metric run's value here. A Request names the run, its snapshot and
 * the digests and scheduler codes the caller already holds, and require hands back the matching
 * Observation.
 */
package cn.bririro.datagov.integration.api.metriccalculation;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/** A metric run's verified value for alert evaluation. */
public interface MetricAlertObservationDirectory {

    Observation require(Request request);

    /**
     * The evidence, summary, definition and formula digests and the three scheduler codes pin the
     * exact run alongside its numeric ids.
     */
    record Request(long actorId, long departmentId, long calculationId, long runId, long snapshotId,
                   String evidenceSha256, String summarySha256, String definitionSha256, String formulaSha256,
                   String externalProjectCode, String externalDefinitionCode, String externalInstanceId)
            implements Serializable {}

    /**
     * metricValue travels as a String, not a number; sourceId, sourceVersion and the structure,
     * plan, definition and formula digests record what the value was computed from.
     */
    record Observation(long calculationId, long runId, long snapshotId, String metricValue, LocalDate businessDate,
                       LocalDateTime observedAt, long sourceId, long sourceVersion, String sourceStructureSha256,
                       String structuredPlanSha256, String definitionSha256, String formulaSha256,
                       String evidenceSha256, String resultSummarySha256, String policyFingerprint,
                       String windowState) implements Serializable {}
}
