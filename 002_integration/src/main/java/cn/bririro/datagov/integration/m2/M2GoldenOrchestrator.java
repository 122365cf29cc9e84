/*
 * Drives one golden-chain run. start records the DolphinScheduler workflow definition and
 * instance, then polls the instance until it ends. Each pipeline stage (SeaTunnel, Hive, Doris,
 * OpenMetadata, finalize) runs separately through executeStage, which is reached from the internal
 * callback controller. GoldenStageRepository holds the stage outcomes and external identifiers,
 * and is the only state shared between the polling path and the stage path. A scheduler success is
 * passed through enforcePlatformStages, so a finished workflow whose stages failed, are unknown or
 * never completed is not reported as succeeded.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.datagov.integration.api.GoldenChainCommand;
import cn.bririro.datagov.integration.api.GoldenChainExecutionView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;

import java.time.Duration;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
@lombok.AllArgsConstructor
public class M2GoldenOrchestrator {
    private final M2IntegrationProperties properties;
    private final GoldenStageRepository repository;
    private final SeaTunnelAdapter seaTunnel;
    private final HiveAdapter hive;
    private final DorisAdapter doris;
    private final OpenMetadataAdapter openMetadata;
    private final DolphinSchedulerAdapter dolphinScheduler;

    public GoldenChainExecutionView start(GoldenChainCommand command) {
        validate(command);
        repository.ensureStages(command);
        // Looking up the stored instance id first makes start repeatable: when a run already has a
        // WORKFLOW_INSTANCE mapping, no second workflow is launched and the call goes straight to
        // probing or waiting.
        String instanceId = repository.mappingId(
                command.runId(), "DOLPHINSCHEDULER", "WORKFLOW_INSTANCE");
        if (instanceId == null) {
            DolphinSchedulerAdapter.StartResult started = dolphinScheduler.ensureAndStart(
                    command.runId(), command.requestId());
            // The definition is stored as SUCCEEDED once the adapter returns, while the instance
            // starts as PENDING and is only moved on by later status polls.
            repository.upsertMapping(command.runId(), "DOLPHINSCHEDULER", "WORKFLOW_DEFINITION",
                    started.definitionCode(), started.definitionName(), "ONLINE",
                    NormalizedExternalStatus.SUCCEEDED, command.requestId(), "api:workflow-definition");
            repository.upsertMapping(command.runId(), "DOLPHINSCHEDULER", "WORKFLOW_INSTANCE",
                    started.instanceId(), started.definitionName(), "SUBMITTED_SUCCESS",
                    NormalizedExternalStatus.PENDING, command.requestId(),
                    "api:workflow-instances/" + started.instanceId());
            instanceId = started.instanceId();
        }
        // The forced probe makes one short-timeout status call, stores whatever it saw and returns
        // that at once, with no polling loop.
        if (command.forceUnknownProbe()) {
            DolphinSchedulerAdapter.InstanceResult timeout = dolphinScheduler.status(instanceId, true);
            repository.upsertMapping(command.runId(), "DOLPHINSCHEDULER", "WORKFLOW_INSTANCE",
                    instanceId, "aixun_m2_run_" + command.runId(), timeout.sourceStatus(), timeout.status(),
                    command.requestId(), "api:workflow-instances/" + instanceId);
            return repository.view(command.runId(), command.batchNo(), command.requestId(),
                    timeout.status(), timeout.sourceStatus(), timeout.errorCode(), timeout.errorSummary());
        }
        return waitForTerminal(command.runId(), command.batchNo(), command.requestId(), instanceId);
    }

    public GoldenChainExecutionView reconcile(long runId, boolean shortTimeoutProbe) {
        GoldenStageRepository.RunContext context = repository.contextOrNull(runId);
        // Without a run context or a stored instance id, reconcile returns UNKNOWN with an
        // explicit error code rather than inferring any terminal state.
        if (context == null) {
            return repository.view(runId, null, null, NormalizedExternalStatus.UNKNOWN,
                    "RUN_CONTEXT_MISSING", "GOLDEN_RUN_CONTEXT_MISSING", "链路验证运行上下文不存在，状态无法判定");
        }
        String instanceId = repository.mappingId(runId, "DOLPHINSCHEDULER", "WORKFLOW_INSTANCE");
        if (instanceId == null) {
            return repository.view(runId, context.batchNo(), context.requestId(),
                    NormalizedExternalStatus.UNKNOWN, "INSTANCE_ID_MISSING", "DOLPHINSCHEDULER_INSTANCE_MISSING",
                    "外部实例ID缺失，禁止伪造终态");
        }
        // Unlike the probe in start, this short probe returns the adapter result without updating
        // the stored instance mapping.
        if (shortTimeoutProbe) {
            DolphinSchedulerAdapter.InstanceResult result = dolphinScheduler.status(instanceId, true);
            return repository.view(runId, context.batchNo(), context.requestId(), result.status(),
                    result.sourceStatus(), result.errorCode(), result.errorSummary());
        }
        return waitForTerminal(runId, context.batchNo(), context.requestId(), instanceId);
    }

    public void executeStage(long runId, String stageName) {
        // Only these five names are accepted; anything else throws before a stage record is
        // touched.
        if (!List.of("SEATUNNEL", "HIVE", "DORIS", "OPENMETADATA", "FINALIZE").contains(stageName)) {
            throw new IllegalArgumentException("未知黄金链路阶段");
        }
        GoldenStageRepository.StageState stage = repository.begin(runId, stageName);
        // A stage already recorded as SUCCEEDED is not run again, so a repeated callback for a
        // finished stage is a no-op that still returns success.
        if (stage.status() == NormalizedExternalStatus.SUCCEEDED) {
            return;
        }
        GoldenStageRepository.RunContext context = repository.context(runId);
        try {
            switch (stageName) {
                case "SEATUNNEL" -> executeSeaTunnel(context);
                case "HIVE" -> executeHive(context, stage);
                case "DORIS" -> executeDoris(context);
                case "OPENMETADATA" -> executeOpenMetadata(context);
                case "FINALIZE" -> executeFinalize(context);
                // Reached only if this switch and the name list above stop matching.
                default -> throw new IllegalArgumentException("未知黄金链路阶段");
            }
            repository.succeed(runId, stageName);
        } catch (RuntimeException | LinkageError exception) {
            // The stage is re-read because executeSeaTunnel and executeHive record their own
            // specific error codes, and SeaTunnel may mark the stage UNKNOWN. Only a stage not yet
            // FAILED or UNKNOWN gets the generic code, so an UNKNOWN is not overwritten as a plain
            // failure.
            GoldenStageRepository.StageState observed = repository.stage(runId, stageName);
            if (observed.status() != NormalizedExternalStatus.FAILED
                    && observed.status() != NormalizedExternalStatus.UNKNOWN) {
                repository.fail(runId, stageName, stageName + "_FAILED", safe(exception.getMessage()), false);
            }
            // Rethrowing lets the controller answer 502 after the failure has been recorded.
            throw exception;
        }
    }

    private void executeSeaTunnel(GoldenStageRepository.RunContext context) {
        // Batch numbers containing "ST-FAIL" request a deliberate SeaTunnel job failure.
        boolean intentionalFailure = context.batchNo().contains("ST-FAIL");
        SeaTunnelAdapter.JobResult result = seaTunnel.submitAndWait(context.batchNo(), context.runId(), intentionalFailure);
        repository.upsertMapping(context.runId(), "SEATUNNEL", "JOB", result.jobId(), result.jobName(),
                result.sourceStatus(), result.status(), context.requestId(), "api:job-info/" + result.jobId());
        // When the job result is UNKNOWN, the last argument marks the stage as UNKNOWN rather than
        // FAILED, so the catch in executeStage leaves that record alone.
        if (result.status() != NormalizedExternalStatus.SUCCEEDED) {
            repository.fail(context.runId(), "SEATUNNEL", result.errorCode(), result.errorSummary(),
                    result.status() == NormalizedExternalStatus.UNKNOWN);
            throw new IllegalStateException(result.errorSummary());
        }
    }

    private void executeHive(GoldenStageRepository.RunContext context, GoldenStageRepository.StageState stage) {
        // With failOnce set, attempt 1 fails before any Hive load and attempt 2 runs normally.
        // This gives one recorded failure followed by a retry that can succeed.
        if (stage.failOnce() && stage.attemptNo() == 1) {
            String summary = "M2受控依赖失败：首次Hive阶段在写入前失败";
            repository.fail(context.runId(), "HIVE", "M2_CONTROLLED_HIVE_DEPENDENCY_FAILURE", summary, false);
            throw new IllegalStateException(summary);
        }
        HiveAdapter.HiveResult result = hive.loadAndVerify(context.batchNo());
        repository.upsertMapping(context.runId(), "HIVE", "TABLE_PARTITION", result.partitionIdentity(),
                "aixun_m2.m2_orders_valid", "PARTITION_AND_LOCATION_VERIFIED",
                NormalizedExternalStatus.SUCCEEDED, context.requestId(), result.validLocation());
    }

    private void executeDoris(GoldenStageRepository.RunContext context) {
        DorisAdapter.DorisResult result = doris.loadAndVerify(context.batchNo());
        repository.upsertMapping(context.runId(), "DORIS", "TABLE_BATCH", result.batchIdentity(),
                "aixun_m2.m2_orders", "BOUNDED_QUERY_VERIFIED", NormalizedExternalStatus.SUCCEEDED,
                context.requestId(), "rows=" + result.queryRows() + ";bytes=" + result.queryBytes());
    }

    private void executeOpenMetadata(GoldenStageRepository.RunContext context) {
        List<GoldenStageRepository.StageState> prerequisite = repository.stages(context.runId()).stream()
                .filter(s -> List.of("SEATUNNEL", "HIVE", "DORIS").contains(s.name())).toList();
        // Exactly three prerequisite records must exist and all must be SUCCEEDED. If the Doris
        // record is missing, size is 2 and lineage registration is refused.
        if (prerequisite.size() != 3 || prerequisite.stream()
                .anyMatch(s -> s.status() != NormalizedExternalStatus.SUCCEEDED)) {
            throw new IllegalStateException("前置数据阶段未完成，不能登记成功血缘");
        }
        OpenMetadataAdapter.MetadataResult result = openMetadata.synchronize(context.runId(), context.requestId());
        repository.upsertMapping(context.runId(), result.provider(), "TABLE", result.tableId(), result.tableFqn(),
                "ENTITY_FQN_LINEAGE_VERIFIED", NormalizedExternalStatus.SUCCEEDED, context.requestId(),
                "upstream=" + result.upstreamCount() + ";downstream=" + result.downstreamCount());
    }

    private void executeFinalize(GoldenStageRepository.RunContext context) {
        // Every stage other than FINALIZE must be SUCCEEDED. When no other stage records exist,
        // allMatch on the empty stream is true and the check passes.
        boolean dependenciesSucceeded = repository.stages(context.runId()).stream()
                .filter(stage -> !"FINALIZE".equals(stage.name()))
                .allMatch(stage -> stage.status() == NormalizedExternalStatus.SUCCEEDED);
        if (!dependenciesSucceeded) {
            throw new IllegalStateException("前置阶段未全部成功，禁止写入链路成功终态");
        }
    }

    private GoldenChainExecutionView waitForTerminal(long runId, String batchNo, String requestId, String instanceId) {
        // Polls the workflow instance once per second, up to 900 times, before reporting UNKNOWN.
        for (int attempt = 0; attempt < 900; attempt++) {
            DolphinSchedulerAdapter.InstanceResult result = dolphinScheduler.status(instanceId, false);
            // Each poll overwrites the instance mapping, so reconcile and later views see the
            // latest raw and normalized status.
            repository.upsertMapping(runId, "DOLPHINSCHEDULER", "WORKFLOW_INSTANCE", instanceId,
                    "aixun_m2_run_" + runId, result.sourceStatus(), result.status(), requestId,
                    "api:workflow-instances/" + instanceId);
            // PAUSED and CANCELED count as terminal along with SUCCEEDED and FAILED; any other
            // status keeps the loop polling.
            if (List.of(NormalizedExternalStatus.SUCCEEDED, NormalizedExternalStatus.FAILED,
                    NormalizedExternalStatus.CANCELED, NormalizedExternalStatus.PAUSED).contains(result.status())) {
                result = enforcePlatformStages(result, repository.stages(runId));
                String errorCode = result.errorCode();
                String errorSummary = result.errorSummary();
                // For a FAILED result, the first failed stage's code and summary replace the
                // scheduler's, so the view names the platform stage that failed when one exists.
                if (result.status() == NormalizedExternalStatus.FAILED) {
                    GoldenStageRepository.StageState failed = repository.stages(runId).stream()
                            .filter(stage -> stage.status() == NormalizedExternalStatus.FAILED)
                            .findFirst()
                            .orElse(null);
                    if (failed != null) {
                        errorCode = failed.errorCode();
                        errorSummary = failed.errorSummary();
                    }
                }
                return repository.view(runId, batchNo, requestId, result.status(), result.sourceStatus(),
                        errorCode, errorSummary);
            }
            try {
                Thread.sleep(Duration.ofSeconds(1));
            } catch (InterruptedException exception) {
                // The interrupt flag is restored for the caller, and the run is reported UNKNOWN
                // so it can be reconciled later.
                Thread.currentThread().interrupt();
                return repository.view(runId, batchNo, requestId, NormalizedExternalStatus.UNKNOWN,
                        "POLL_INTERRUPTED", "DOLPHINSCHEDULER_POLL_INTERRUPTED", "状态轮询被取消，需对账");
            }
        }
        return repository.view(runId, batchNo, requestId, NormalizedExternalStatus.UNKNOWN,
                "POLL_TIMEOUT", "DOLPHINSCHEDULER_POLL_TIMEOUT", "外部实例状态轮询超时，需对账");
    }

    /**
     * Only a scheduler SUCCEEDED is rechecked, in a fixed order: any FAILED stage wins first, then
     * any UNKNOWN stage, then completeness. Stages [SUCCEEDED, UNKNOWN, FAILED] give FAILED with
     * that stage's code. Stages [SUCCEEDED, PENDING] give FAILED with
     * DOLPHINSCHEDULER_CALLBACK_NOT_EXECUTED, and an empty list is treated as incomplete.
     */
    static DolphinSchedulerAdapter.InstanceResult enforcePlatformStages(
            DolphinSchedulerAdapter.InstanceResult external,
            List<GoldenStageRepository.StageState> stages) {
        if (external.status() != NormalizedExternalStatus.SUCCEEDED) {
            return external;
        }
        GoldenStageRepository.StageState failed = stages.stream()
                .filter(stage -> stage.status() == NormalizedExternalStatus.FAILED)
                .findFirst()
                .orElse(null);
        if (failed != null) {
            return new DolphinSchedulerAdapter.InstanceResult(
                    "SUCCESS_WITH_FAILED_PLATFORM_STAGE", NormalizedExternalStatus.FAILED,
                    failed.errorCode() == null ? "PLATFORM_STAGE_FAILED" : failed.errorCode(),
                    failed.errorSummary() == null ? "平台阶段失败，禁止采用调度器成功终态" : failed.errorSummary());
        }
        boolean unknown = stages.stream()
                .anyMatch(stage -> stage.status() == NormalizedExternalStatus.UNKNOWN);
        if (unknown) {
            return new DolphinSchedulerAdapter.InstanceResult(
                    "SUCCESS_WITH_UNKNOWN_PLATFORM_STAGE", NormalizedExternalStatus.UNKNOWN,
                    "PLATFORM_STAGE_UNKNOWN", "平台阶段状态未知，需完成真实对账");
        }
        boolean complete = !stages.isEmpty() && stages.stream()
                .allMatch(stage -> stage.status() == NormalizedExternalStatus.SUCCEEDED);
        if (!complete) {
            return new DolphinSchedulerAdapter.InstanceResult(
                    "SUCCESS_WITH_INCOMPLETE_PLATFORM_STAGES", NormalizedExternalStatus.FAILED,
                    "DOLPHINSCHEDULER_CALLBACK_NOT_EXECUTED", "调度器已结束但平台阶段未完成，禁止伪成功");
        }
        return external;
    }

    private void validate(GoldenChainCommand command) {
        // A disabled adapter rejects every command. batchNo must be 8 to 64 characters from
        // letters, digits, dot, underscore and hyphen, so "BATCH-001" passes and "B1" does not.
        // requestId must be 32 and payloadSha256 64 lowercase hex characters; uppercase hex is
        // rejected.
        if (!properties.isEnabled() || command == null
                || command.runId() == null || command.snapshotId() == null
                || command.batchNo() == null || !command.batchNo().matches("[A-Za-z0-9._-]{8,64}")
                || command.requestId() == null || !command.requestId().matches("[0-9a-f]{32}")
                || command.payloadSha256() == null || !command.payloadSha256().matches("[0-9a-f]{64}")
                || command.runType() == null
                || !List.of("NORMAL", "RETRY", "BACKFILL").contains(command.runType())) {
            throw new IllegalArgumentException("M2外部编排命令无效或适配器未启用");
        }
    }

    private static String safe(String value) {
        if (value == null) {
            return "外部阶段失败";
        }
        // Credential-like pairs are masked with the key's original case kept, so "Token: abc123;
        // x" becomes "Token=[REDACTED]; x". The result is then cut to at most 384 characters.
        String redacted = value.replaceAll("(?i)(password|token|secret|authorization)\\s*[:=]\\s*[^,;\\s]+",
                "$1=[REDACTED]");
        return redacted.substring(0, Math.min(384, redacted.length()));
    }
}
