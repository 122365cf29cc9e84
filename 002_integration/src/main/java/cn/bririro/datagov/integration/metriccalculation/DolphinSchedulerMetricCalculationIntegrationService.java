package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.scheduling.SchedulingIntegrationService;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * Dubbo retries are off, so a timed-out submit is not resent automatically. The timeout is 120000
 * ms, which is 120 s.
 */
@DubboService(interfaceClass = MetricCalculationIntegrationService.class, version = "1.0.0", group = "aixun-datagov-metric-calculation", timeout = 120000, retries = 0)
@RequiredArgsConstructor
public class DolphinSchedulerMetricCalculationIntegrationService implements MetricCalculationIntegrationService {
    private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{1,63}");
    private static final Set<String> NODE_TYPES = Set.of("METRIC", "SEMANTIC_MODEL", "DIMENSION", "FILTER", "AGGREGATE", "WINDOW", "ARITHMETIC");

    private final SchedulingIntegrationService scheduling;
    private final MetricCalculationPhysicalSourceOwner physicalSourceOwner;
    private final MetricCalculationResultEvidenceProvider resultProvider;

    @Override
    public Outcome submit(SubmitCommand command) {
        try {
            validate(command);
            // This check runs before requireCurrent, prepare and submit, so nothing is saved or
            // scheduled when results could never be verified.
            if (!resultProvider.configured()) {
                return Outcome.notConfigured("METRIC_RESULT_EVIDENCE_NOT_CONFIGURED", "指标有界结果证据提供器未配置，外部提交已拒绝");
            }
            List<PhysicalSourceVersion> sources = physicalSourceOwner.requireCurrent(command.actorId(),
                    command.organizationId(), command.departmentId(), command.sources(), command.formulaNodes());
            // The structured plan must be saved before scheduling. A null reply counts as not
            // saved and ends the call as FAILED.
            var prepared = resultProvider.prepare(command, sources);
            if (prepared == null || !prepared.prepared()) {
                return failed(prepared == null ? "METRIC_RESULT_EVIDENCE_PREPARE_UNKNOWN" : prepared.errorCode(),
                        prepared == null ? "指标结构化计划未可靠保存，外部提交已拒绝" : prepared.errorSummary());
            }
            var snapshot = snapshot(command, sources.getFirst());
            var scheduled = scheduling.submit(new SchedulingIntegrationService.SubmissionCommand(command.runId(),
                    command.organizationId(), command.idempotencyKey(), command.requestSha256(), snapshot));
            // Binding needs all three external ids. If any is missing or blank, the scheduler
            // outcome is mapped as is and no binding is attempted.
            if (scheduled == null || scheduled.externalProjectCode() == null || scheduled.externalProjectCode().isBlank()
                    || scheduled.externalDefinitionCode() == null || scheduled.externalDefinitionCode().isBlank()
                    || scheduled.externalInstanceId() == null || scheduled.externalInstanceId().isBlank()) {
                return map(scheduled, sources);
            }
            var binding = resultProvider.bindSubmission(command.runId(), command.requestSha256(), scheduled);
            // The external instance may already exist at this point, so a lost binding yields
            // UNKNOWN rather than FAILED.
            if (binding == null || !binding.bound()) {
                return new Outcome(State.UNKNOWN, scheduled.externalProjectCode(), scheduled.externalDefinitionCode(),
                        scheduled.externalInstanceId(), scheduled.sourceStatus(), null, null, scheduled.observedAt(),
                        null, null, List.copyOf(sources),
                        binding == null ? "METRIC_EXTERNAL_BINDING_UNKNOWN" : binding.errorCode(),
                        "指标外部实例绑定未可靠保存，状态保持未知");
            }
            return map(scheduled, sources);
        } catch (MetricCalculationPhysicalSourceOwner.ContractViolation exception) {
            return Outcome.unsupported(exception.code(), exception.getMessage());
        } catch (ContractViolation exception) {
            return Outcome.unsupported(exception.code, exception.getMessage());
        } catch (RuntimeException | LinkageError exception) {
            // Any other failure, LinkageError included, leaves it unclear whether the scheduler
            // accepted the run, so the result is UNKNOWN rather than FAILED.
            return unknown(null, "METRIC_SUBMIT_UNAVAILABLE", "指标外部提交结果暂不可确认");
        }
    }

    @Override
    public Outcome status(StatusCommand command) {
        // Every id must be positive, the organization and department ids must be equal, and all
        // three external ids are required before the scheduler is asked.
        if (command == null || command.runId() <= 0L || command.actorId() <= 0L || command.organizationId() <= 0L
                || command.departmentId() <= 0L || command.organizationId() != command.departmentId()
                || command.calculationId() <= 0L || command.snapshotId() <= 0L || !sha(command.requestSha256())
                || blank(command.externalProjectCode()) || blank(command.externalDefinitionCode())
                || blank(command.externalInstanceId())) {
            return unknown(null, "METRIC_STATUS_EVIDENCE_MISSING", "指标外部稳定ID或Owner范围不完整");
        }
        SchedulingIntegrationService.Outcome scheduled;
        try {
            scheduled = scheduling.status(new SchedulingIntegrationService.StatusCommand(command.runId(),
                    command.organizationId(), command.externalProjectCode(), command.externalDefinitionCode(),
                    command.externalInstanceId()));
        } catch (RuntimeException | LinkageError exception) {
            return unknownStatus(command, "METRIC_STATUS_UNAVAILABLE", "指标外部状态暂不可可靠判定");
        }
        // A null reply or any non-success state is mapped directly, with no physical sources
        // attached.
        if (scheduled == null || scheduled.state() != SchedulingIntegrationService.State.SUCCEEDED) {
            return map(scheduled, List.of());
        }
        if (!resultProvider.configured()) {
            return new Outcome(State.UNKNOWN, scheduled.externalProjectCode(),
                    scheduled.externalDefinitionCode(), scheduled.externalInstanceId(), scheduled.sourceStatus(),
                    null, null, scheduled.observedAt(), null, null, List.of(),
                    "METRIC_RESULT_EVIDENCE_NOT_CONFIGURED", "DolphinScheduler终态已成功，但指标结果证据不可核验");
        }
        var result = resultProvider.result(command, scheduled);
        // A provider result counts only when complete() confirms it. Otherwise the run stays
        // UNKNOWN and is never marked successful.
        return complete(result, scheduled) ? result : new Outcome(State.UNKNOWN,
                scheduled.externalProjectCode(), scheduled.externalDefinitionCode(), scheduled.externalInstanceId(),
                scheduled.sourceStatus(), null, null, scheduled.observedAt(), null, null, List.of(),
                "METRIC_RESULT_EVIDENCE_INCOMPLETE", "指标结果证据不完整，不能标记成功");
    }

    /**
     * The scheduler node binds only the first source, as "sourceId:sourceVersion:structureSha256".
     * For example, source 7 at version 3 gives "7:3:" followed by its 64-character hash.
     * complete() likewise accepts exactly one physical source.
     */
    static SchedulingIntegrationService.DefinitionSnapshot snapshot(SubmitCommand command, PhysicalSourceVersion source) {
        var binding = source.sourceId() + ":" + source.sourceVersion() + ":" + source.structureSha256();
        var node = new SchedulingIntegrationService.Node("metric_calculation", "METRIC_CALCULATION",
                command.calculationId(), binding, command.formulaSha256(), null, null);
        return new SchedulingIntegrationService.DefinitionSnapshot(command.scheduleId(),
                command.snapshotId(), command.requestSha256(), List.of(node), List.of(), "API", "Asia/Shanghai");
    }

    private static Outcome map(SchedulingIntegrationService.Outcome source,
                               List<PhysicalSourceVersion> physicalSources) {
        if (source == null) return unknown(null, "METRIC_SCHEDULING_EMPTY", "调度执行未返回可靠结果");
        // A successful scheduler run alone does not prove the metric result, so it stays unknown here
        var state = switch (source.state()) {
            case SUBMITTED -> State.SUBMITTED;
            case RUNNING -> State.RUNNING;
            case SUCCEEDED -> State.UNKNOWN;
            case FAILED -> State.FAILED;
            case CANCELED -> State.CANCELED;
            case UNSUPPORTED -> State.UNSUPPORTED;
            case UNKNOWN -> State.UNKNOWN;
        };
        // For SUCCEEDED, the scheduler's own code and summary are replaced, because the metric
        // result still needs evidence.
        var errorCode = source.state() == SchedulingIntegrationService.State.SUCCEEDED
                ? "METRIC_RESULT_EVIDENCE_REQUIRED" : source.errorCode();
        var errorSummary = source.state() == SchedulingIntegrationService.State.SUCCEEDED
                ? "调度终态成功尚不能证明指标结果成功" : source.errorSummary();
        return new Outcome(state, source.externalProjectCode(), source.externalDefinitionCode(),
                source.externalInstanceId(), source.sourceStatus(), null, null, source.observedAt(), null, null,
                List.copyOf(physicalSources), errorCode, errorSummary);
    }

    /**
     * The idempotency key is 16 to 128 characters: one letter or digit, then 15 to 127 further
     * characters from the allowed set.
     */
    private static void validate(SubmitCommand command) {
        if (command == null || command.runId() <= 0L || command.actorId() <= 0L || command.organizationId() <= 0L
                || command.departmentId() <= 0L || command.organizationId() != command.departmentId()
                || command.calculationId() <= 0L || command.calculationVersion() < 0L || command.snapshotId() <= 0L
                || command.semanticModelId() <= 0L || command.semanticModelVersion() < 0L
                || command.scheduleId() <= 0L || command.scheduleVersion() < 0L
                || !sha(command.requestSha256()) || !sha(command.definitionSha256()) || !sha(command.formulaSha256())
                || !sha(command.semanticModelSha256()) || !sha(command.scheduleSha256())
                || command.idempotencyKey() == null || !command.idempotencyKey().matches("[A-Za-z0-9][A-Za-z0-9._:-]{15,127}")) {
            throw new ContractViolation("METRIC_SUBMIT_INVALID", "指标提交不可变身份不完整");
        }
        // This allows 1 to 8 sources and 3 to 200 formula nodes. The limits allow 1 to 100 slices,
        // 1 to 65536 result bytes and 1 to 30 seconds.
        if (command.sources() == null || command.sources().isEmpty() || command.sources().size() > 8
                || command.formulaNodes() == null || command.formulaNodes().size() < 3
                || command.formulaNodes().size() > 200 || command.limits() == null
                || command.limits().maximumDimensionSlices() < 1 || command.limits().maximumDimensionSlices() > 100
                || command.limits().maximumResultBytes() < 1 || command.limits().maximumResultBytes() > 65536
                || command.limits().maximumDurationSeconds() < 1 || command.limits().maximumDurationSeconds() > 30) {
            throw new ContractViolation("METRIC_PLAN_LIMIT_INVALID", "指标结构化计划或结果边界无效");
        }
        // The first pass collects every key and rejects duplicates through add(). Dependencies are
        // checked in a second pass, so a node may depend on one listed after it.
        var keys = new HashSet<String>();
        for (var node : command.formulaNodes()) {
            // Keys are 2 to 64 characters and start with a letter. A null dependency list is
            // rejected here, which the containsAll below relies on.
            if (node == null || !KEY.matcher(node.nodeKey() == null ? "" : node.nodeKey()).matches()
                    || node.nodeType() == null || !NODE_TYPES.contains(node.nodeType()) || !keys.add(node.nodeKey())
                    || node.values() == null || node.values().size() > 100
                    || node.dependencies() == null || node.dependencies().size() > 20) {
                throw new ContractViolation("METRIC_FORMULA_INVALID", "指标结构化公式节点无效或不在白名单");
            }
        }
        for (var node : command.formulaNodes()) {
            if (!keys.containsAll(node.dependencies())) {
                throw new ContractViolation("METRIC_FORMULA_DEPENDENCY_INVALID", "指标公式依赖节点不存在");
            }
        }
    }

    /**
     * Success needs ids equal to the scheduler's own, hashes in SHA form, an untruncated result of
     * 1 to 65536 bytes, at most 100 slices and exactly one physical source.
     */
    private static boolean complete(Outcome outcome, SchedulingIntegrationService.Outcome scheduled) {
        return outcome != null && outcome.state() == State.SUCCEEDED && scheduled != null
                && same(outcome.externalProjectCode(), scheduled.externalProjectCode())
                && same(outcome.externalDefinitionCode(), scheduled.externalDefinitionCode())
                && same(outcome.externalInstanceId(), scheduled.externalInstanceId())
                && !blank(outcome.externalInstanceId()) && !blank(outcome.evidenceRef())
                && sha(outcome.evidenceSha256()) && outcome.observedAt() != null
                && outcome.resultSummary() != null && sha(outcome.resultSummarySha256())
                && outcome.resultSummary().metricValue() != null && outcome.resultSummary().observedRows() >= 0
                && outcome.resultSummary().resultBytes() > 0 && outcome.resultSummary().resultBytes() <= 65536
                && !outcome.resultSummary().truncated() && outcome.resultSummary().dimensionSlices() != null
                && outcome.resultSummary().dimensionSlices().size() <= 100
                && outcome.resultSummary().dimensionSlices().stream().allMatch(slice -> slice != null
                && slice.metricValue() != null && slice.dimensions() != null && slice.dimensions().size() <= 20
                && slice.dimensions().stream().allMatch(dimension -> dimension != null
                && bounded(dimension.dimension(), 128) && bounded(dimension.value(), 512)))
                && outcome.physicalSources() != null && outcome.physicalSources().size() == 1
                && outcome.physicalSources().stream().allMatch(source -> source != null
                && source.sourceId() > 0L && source.sourceVersion() >= 0L && bounded(source.reference(), 384)
                && sha(source.structureSha256()) && source.observedAt() != null);
    }

    /**
     * The observation time is the local clock at the moment of the failure, not a scheduler time.
     */
    private static Outcome unknown(String instanceId, String code, String summary) {
        return new Outcome(State.UNKNOWN, null, null, instanceId, "UNKNOWN", null, null,
                LocalDateTime.now(), null, null, List.of(), code, summary);
    }

    private static Outcome failed(String code, String summary) {
        return new Outcome(State.FAILED, null, null, null, "FAILED", null, null,
                LocalDateTime.now(), null, null, List.of(), code, summary);
    }

    private static Outcome unknownStatus(StatusCommand command, String code, String summary) {
        return new Outcome(State.UNKNOWN, command.externalProjectCode(), command.externalDefinitionCode(),
                command.externalInstanceId(), "UNKNOWN", null, null, LocalDateTime.now(), null, null,
                List.of(), code, summary);
    }
    /**
     * Only 64 lowercase hex characters match, so an uppercase digest is rejected.
     */
    private static boolean sha(String value) { return value != null && SHA.matcher(value).matches(); }
    private static boolean blank(String value) { return value == null || value.isBlank(); }
    private static boolean bounded(String value, int maximum) { return value != null && !value.isBlank() && value.length() <= maximum; }
    /**
     * A null left side never matches, not even another null.
     */
    private static boolean same(String left, String right) { return left != null && left.equals(right); }
    private static final class ContractViolation extends RuntimeException {
        private final String code;
        private ContractViolation(String code, String message) { super(message); this.code = code; }
    }
}
