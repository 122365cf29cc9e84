/*
 * Validates task-log observation commands for nodes and logs but never reads external nodes or
 * logs. Both methods run the shared validate check, which maps each task source to the external ID
 * it needs. A command that fails validation, or fails the log size bounds, gets an unknown result
 * with a reason code. A well-formed command gets an unsupported result. The class is exposed as a
 * Dubbo service with a 6-second timeout and no retries.
 */
package cn.bririro.datagov.integration.tasklog;

import cn.bririro.datagov.integration.api.tasklog.TaskLogObservationService;

import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * 默认关闭外部观察：只校验命令，不发起外部节点或日志读取。
 */
@DubboService(timeout = 6_000, retries = 0)
public class FailClosedTaskLogObservationAdapter implements TaskLogObservationService {

    /**
     * Allowed source values; lookup is exact, so any other string, including a different letter
     * case, fails validation.
     */
    private static final Set<String> SOURCES = Set.of(
            "SCHEDULING", "BATCH_INGESTION", "FILE_INGESTION", "M2_GOLDEN");

    @Override
    public NodeObservation observeNodes(NodeCommand command) {
        // A null command is passed on as a null source and run ID 0, so validate rejects it on its
        // first check instead of throwing.
        String invalid = validate(command == null ? null : command.source(),
                command == null ? 0L : command.ownerRunId(),
                command == null ? null : command.dolphinSchedulerInstanceId(),
                command == null ? null : command.seaTunnelJobId());
        if (invalid != null) {
            return NodeObservation.unknown("TASK_NODE_EVIDENCE_MISSING", invalid);
        }
        // Reached only by a valid command; the unsupported state separates a well-formed request
        // from one with missing evidence.
        return NodeObservation.unsupported("TASK_NODE_RUNTIME_NOT_CONFIGURED", "阶段A未配置外部节点观察入口");
    }

    @Override
    public LogObservation observeLogs(LogCommand command) {
        String invalid = validate(command == null ? null : command.source(),
                command == null ? 0L : command.ownerRunId(),
                command == null ? null : command.dolphinSchedulerInstanceId(),
                command == null ? null : command.seaTunnelJobId());
        if (invalid != null) {
            return LogObservation.unknown("TASK_LOG_EVIDENCE_MISSING", invalid);
        }
        // Bounds are inclusive, 1..2000 lines and 1..262144 bytes; for example maxLines 0 or
        // maxBytes 262145 returns TASK_LOG_BOUND_INVALID. This check runs after validate, so
        // missing IDs are reported first.
        if (command.maxLines() < 1 || command.maxLines() > 2_000
                || command.maxBytes() < 1 || command.maxBytes() > 262_144) {
            return LogObservation.unknown("TASK_LOG_BOUND_INVALID", "日志观察边界不合法，未发起外部读取");
        }
        return LogObservation.unsupported("TASK_LOG_RUNTIME_NOT_CONFIGURED", "阶段A未配置外部日志观察入口");
    }

    /**
     * Returns the message for the first rule that fails, or null when the command is valid; a
     * blank ID counts as absent.
     */
    private static String validate(String source, long runId, String dolphinId, String seaTunnelId) {
        if (source == null || !SOURCES.contains(source) || runId <= 0) {
            return "任务来源或运行ID不完整，未发起外部读取";
        }
        boolean hasDolphin = dolphinId != null && !dolphinId.isBlank();
        boolean hasSeaTunnel = seaTunnelId != null && !seaTunnelId.isBlank();
        if ("SCHEDULING".equals(source) && !hasDolphin) {
            return "缺少DolphinScheduler实例ID，无法读取节点或日志";
        }
        if (("BATCH_INGESTION".equals(source) || "FILE_INGESTION".equals(source)) && !hasSeaTunnel) {
            return "缺少SeaTunnel作业ID，无法读取节点或日志";
        }
        // M2_GOLDEN accepts either external ID and fails only when both are absent.
        if ("M2_GOLDEN".equals(source) && !hasDolphin && !hasSeaTunnel) {
            return "缺少外部稳定ID，无法读取节点或日志";
        }
        return null;
    }
}
