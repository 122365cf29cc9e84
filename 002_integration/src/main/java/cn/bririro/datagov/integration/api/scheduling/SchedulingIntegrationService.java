package cn.bririro.datagov.integration.api.scheduling;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/** Runs a frozen schedule snapshot on the external scheduler, once per idempotency key, and reads its state back. */
public interface SchedulingIntegrationService {

    Outcome submit(SubmissionCommand command);

    Outcome status(StatusCommand command);

    enum State { SUBMITTED, RUNNING, SUCCEEDED, FAILED, CANCELED, UNSUPPORTED, UNKNOWN }

    /** One node: the owner object it runs ({@code referenceId} at {@code ownerVersion}); null options take the defaults. */
    record Node(String nodeKey, String nodeType, long referenceId, String ownerVersion, String ownerSha256,
                Integer timeoutMinutes, Integer failRetryTimes) implements Serializable {}

    /** {@code downstream} runs after {@code upstream} succeeded. */
    record Edge(String upstream, String downstream) implements Serializable {}

    /** The snapshot's nodes and edges; trigger and time zone of the run (the business date is the zone's date). */
    record DefinitionSnapshot(long scheduleId, long snapshotId, String snapshotSha256, List<Node> nodes,
                              List<Edge> edges, String trigger, String timezone) implements Serializable {}

    record SubmissionCommand(long runId, long organizationId, String idempotencyKey, String requestSha256,
                             DefinitionSnapshot snapshot) implements Serializable {}

    record StatusCommand(long runId, long organizationId, String externalProjectCode, String externalDefinitionCode,
                         String externalInstanceId) implements Serializable {}

    record Outcome(State state, String externalProjectCode, String externalDefinitionCode, String externalInstanceId,
                   String sourceStatus, LocalDateTime observedAt, String errorCode, String errorSummary)
            implements Serializable {}
}
