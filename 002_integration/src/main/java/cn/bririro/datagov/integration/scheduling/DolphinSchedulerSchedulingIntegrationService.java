/*
 * Takes a submission through valid, the node-type gate, task building and one startOnce call, then
 * maps what the adapter answers onto Outcome states. A reused start and the public status method
 * both go through the private status helper, which reads the instance and maps its state. Every
 * answer, including each refusal and failure, is built by outcome, which stamps the current time.
 * The service holds no state besides the adapter.
 */
package cn.bririro.datagov.integration.scheduling;

import cn.bririro.datagov.integration.api.scheduling.SchedulingIntegrationService;
import cn.bririro.datagov.integration.m2.DolphinSchedulerAdapter;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Runs a schedule snapshot as the DolphinScheduler workflow {@code aixun_schedule_run_<runId>}: one SHELL task per
 * node (METRIC_CALCULATION nodes; other kinds are UNSUPPORTED), whose worker posts the metric-calculation callback to
 * this service with the business date of the snapshot's time zone. The idempotency key and request digest are the
 * workflow's description, so the same submission again answers the run's instance and another one is a conflict.
 */
@Component
@RequiredArgsConstructor
public class DolphinSchedulerSchedulingIntegrationService implements SchedulingIntegrationService {
    /**
     * A letter followed by 1 to 63 letters, digits, underscores or hyphens, so keys are 2 to 64
     * characters: "n1" passes, while "a" and "1a" fail. These characters can appear in a task name
     * and a query value without escaping.
     */
    private static final String NODE = "[A-Za-z][A-Za-z0-9_-]{1,63}";
    /**
     * Exactly 64 lower-case hex characters, the hex form of a SHA-256 digest; upper-case hex is
     * refused.
     */
    private static final String SHA = "[0-9a-f]{64}";

    private final DolphinSchedulerAdapter dolphinScheduler;

    @Override
    public Outcome submit(SubmissionCommand command) {
        // Validation comes first so that later steps can rely on non-null nodes and edges, a
        // parseable zone and edges only between known keys. An invalid command never reaches the
        // scheduler, so no identifiers are returned.
        if (!valid(command)) {
            return outcome(State.FAILED, null, null, null, "INVALID", "SCHEDULING_SUBMISSION_INVALID", "调度快照不完整");
        }
        DefinitionSnapshot snapshot = command.snapshot();
        // A single node of another type rejects the whole snapshot, so nothing is submitted in
        // part.
        if (snapshot.nodes().stream().anyMatch(node -> !"METRIC_CALCULATION".equals(node.nodeType()))) {
            return outcome(State.UNSUPPORTED, null, null, null, "UNSUPPORTED", "SCHEDULING_NODE_TYPE_UNSUPPORTED",
                    "调度节点类型不受支持");
        }
        // The date is taken once, so every callback of the run carries the same date. At 23:30
        // UTC, a snapshot in Asia/Shanghai gets the next day's date.
        LocalDate businessDate = LocalDate.now(ZoneId.of(snapshot.timezone()));
        // Node order gives each task its position, and the dependency lists built below refer to
        // these indices.
        List<String> keys = snapshot.nodes().stream().map(Node::nodeKey).toList();
        List<DolphinSchedulerAdapter.ShellTask> tasks = new ArrayList<>();
        for (Node node : snapshot.nodes()) {
            // The upstream ends of the edges pointing at this node become indices into keys. With
            // nodes [a, b, c] and edges a→c and b→c, node c gets [0, 1]. valid has checked every
            // upstream key, so indexOf cannot give -1 here.
            List<Integer> after = snapshot.edges().stream().filter(edge -> edge.downstream().equals(node.nodeKey()))
                    .map(edge -> keys.indexOf(edge.upstream())).toList();
            // Query values are appended without encoding; the formats enforced by valid keep them
            // within characters a query accepts. A missing timeout defaults to 10 minutes and a
            // missing retry count to 0.
            tasks.add(new DolphinSchedulerAdapter.ShellTask("schedule_" + node.nodeKey(),
                    node.nodeType() + " " + node.referenceId(), DolphinSchedulerAdapter.callbackScript(
                    "/internal/integration/v1/metric-calculations/execute?runId=" + command.runId()
                            + "&scheduleId=" + snapshot.scheduleId() + "&snapshotId=" + snapshot.snapshotId()
                            + "&snapshotSha256=" + snapshot.snapshotSha256() + "&nodeKey=" + node.nodeKey()
                            + "&nodeType=" + node.nodeType() + "&referenceId=" + node.referenceId()
                            + "&ownerVersion=" + node.ownerVersion() + "&ownerSha256=" + node.ownerSha256()
                            + "&businessDate=" + businessDate), after,
                    node.timeoutMinutes() == null ? 10 : node.timeoutMinutes(),
                    node.failRetryTimes() == null ? 0 : node.failRetryTimes()));
        }
        try {
            // The name depends only on the run id, so a repeated submit of the same run reaches
            // the same definition. The adapter then either reuses it or throws DefinitionConflict,
            // judging by the key and digest in the description.
            DolphinSchedulerAdapter.Started started = dolphinScheduler.startOnce("aixun_schedule_run_" + command.runId(),
                    "idempotencyKey=" + command.idempotencyKey() + " requestSha256=" + command.requestSha256(), tasks);
            // A fresh start answers SUBMITTED without reading any status. A reused start reads the
            // existing instance, so a replay can answer RUNNING or SUCCEEDED.
            if (!started.reused()) {
                return outcome(State.SUBMITTED, started.projectCode(), started.definitionCode(), started.instanceId(),
                        "SUBMITTED_SUCCESS", null, null);
            }
            // If this read throws, the RuntimeException handler below answers UNKNOWN with no
            // identifiers.
            return status(started.projectCode(), started.definitionCode(), started.instanceId());
        } catch (DolphinSchedulerAdapter.DefinitionConflict conflict) {
            // A conflict is a definite refusal and answers FAILED; it is not reported as UNKNOWN
            // like an unavailable scheduler.
            return outcome(State.FAILED, null, null, null, "CONFLICT", "SCHEDULING_IDEMPOTENCY_CONFLICT",
                    "同一调度运行已以其他请求提交");
        } catch (RuntimeException unavailable) {
            // The scheduler may have taken the run before the failure: its state is not known.
            return outcome(State.UNKNOWN, null, null, null, "UNKNOWN", "SCHEDULING_SUBMIT_UNAVAILABLE",
                    "调度提交结果暂不可确认");
        }
    }

    @Override
    public Outcome status(StatusCommand command) {
        // With any identifier missing no instance can be named, so the answer is UNKNOWN rather
        // than FAILED, and the adapter is not called.
        if (command == null || command.runId() <= 0 || command.organizationId() <= 0
                || blank(command.externalProjectCode()) || blank(command.externalDefinitionCode())
                || blank(command.externalInstanceId())) {
            return outcome(State.UNKNOWN, null, null, null, "UNKNOWN", "SCHEDULING_STATUS_INVALID", "调度实例标识不完整");
        }
        try {
            return status(command.externalProjectCode(), command.externalDefinitionCode(), command.externalInstanceId());
        } catch (RuntimeException unavailable) {
            // Unlike submit's failures, this answer keeps the caller's identifiers so the same
            // instance can be asked about again.
            return outcome(State.UNKNOWN, command.externalProjectCode(), command.externalDefinitionCode(),
                    command.externalInstanceId(), "UNKNOWN", "SCHEDULING_STATUS_UNAVAILABLE", "调度实例状态暂不可读");
        }
    }

    private Outcome status(String projectCode, String definitionCode, String instanceId) {
        DolphinSchedulerAdapter.InstanceResult result = dolphinScheduler.status(instanceId, false);
        // This is an exhaustive switch expression over the adapter's enum, so a new status
        // constant stops it from compiling until it is mapped. PENDING counts as SUBMITTED and
        // PAUSED counts as UNKNOWN.
        State state = switch (result.status()) {
            case PENDING -> State.SUBMITTED;
            case RUNNING -> State.RUNNING;
            case SUCCEEDED -> State.SUCCEEDED;
            case FAILED -> State.FAILED;
            case CANCELED -> State.CANCELED;
            case PAUSED, UNKNOWN -> State.UNKNOWN;
        };
        // The source status, error code and summary are passed on from the adapter unchanged.
        return outcome(state, projectCode, definitionCode, instanceId, result.sourceStatus(), result.errorCode(),
                result.errorSummary());
    }

    /** Node keys unique, edges between known nodes, every value in a form its callback URL takes as it is. */
    private static boolean valid(SubmissionCommand command) {
        // A null command gives a null snapshot, so the first test below stops the check before
        // command.runId() is read.
        DefinitionSnapshot snapshot = command == null ? null : command.snapshot();
        // The idempotency key must be 16 to 128 characters and start with a letter or digit; a
        // 32-character hex id passes and a 15-character key fails. Snapshots need 1 to 50 nodes,
        // and an empty edge list is allowed.
        if (snapshot == null || command.runId() <= 0 || command.organizationId() <= 0
                || command.idempotencyKey() == null || !command.idempotencyKey().matches("[A-Za-z0-9][A-Za-z0-9._:-]{15,127}")
                || command.requestSha256() == null || !command.requestSha256().matches(SHA)
                || snapshot.scheduleId() <= 0 || snapshot.snapshotId() <= 0
                || snapshot.snapshotSha256() == null || !snapshot.snapshotSha256().matches(SHA)
                || snapshot.nodes() == null || snapshot.nodes().isEmpty() || snapshot.nodes().size() > 50
                || snapshot.edges() == null || snapshot.timezone() == null) {
            return false;
        }
        try {
            // ZoneId.of throws a DateTimeException for a malformed or unknown zone id. Checking it
            // here keeps the same call in submit from throwing.
            ZoneId.of(snapshot.timezone());
        } catch (DateTimeException invalid) {
            return false;
        }
        List<String> keys = new ArrayList<>();
        for (Node node : snapshot.nodes()) {
            // keys.contains refuses a repeated node key, and its linear search is bounded by the
            // 50-node limit. Node types are upper-case letters and underscores, and owner versions
            // are 1 to 256 characters from the allowed set.
            if (node == null || node.nodeKey() == null || !node.nodeKey().matches(NODE) || keys.contains(node.nodeKey())
                    || node.nodeType() == null || !node.nodeType().matches("[A-Z_]{1,64}") || node.referenceId() <= 0
                    || node.ownerVersion() == null || !node.ownerVersion().matches("[A-Za-z0-9:._-]{1,256}")
                    || node.ownerSha256() == null || !node.ownerSha256().matches(SHA)) {
                return false;
            }
            keys.add(node.nodeKey());
        }
        // Each edge must join two known keys and must not point back at its own node.
        return snapshot.edges().stream().allMatch(edge -> edge != null && keys.contains(edge.upstream())
                && keys.contains(edge.downstream()) && !edge.upstream().equals(edge.downstream()));
    }

    private static Outcome outcome(State state, String projectCode, String definitionCode, String instanceId,
                                   String sourceStatus, String errorCode, String errorSummary) {
        // The timestamp uses the JVM's default zone, not the snapshot's zone.
        return new Outcome(state, projectCode, definitionCode, instanceId, sourceStatus, LocalDateTime.now(),
                errorCode, errorSummary);
    }

    private static boolean blank(String value) {
        // Null, empty and whitespace-only values all count as blank.
        return value == null || value.isBlank();
    }
}
