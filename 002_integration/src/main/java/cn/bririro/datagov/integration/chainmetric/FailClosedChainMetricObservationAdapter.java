/*
 * Exposes a chain-metric observation endpoint over Dubbo (6-second timeout, no retries) that
 * validates the command but never observes anything. An invalid command yields an unknown result
 * carrying the message of the first check that failed. A valid command always yields an
 * unsupported result stating that no runtime is configured. Checks run in order: scope ids and
 * time window, owner-run count, source filter, then each owner run with duplicate detection.
 */
package cn.bririro.datagov.integration.chainmetric;

import cn.bririro.datagov.integration.api.chainmetric.ChainMetricObservationService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(timeout = 6_000, retries = 0)
public class FailClosedChainMetricObservationAdapter implements ChainMetricObservationService {
    /**
     * Owner references must be 1 to 256 characters, using only letters, digits, dot, underscore,
     * colon or hyphen.
     */
    private static final Pattern REFERENCE = Pattern.compile("[A-Za-z0-9._:-]{1,256}");
    /**
     * Allowed task sources; the same set checks both the optional filter and each run's own
     * source.
     */
    private static final Set<String> SOURCES = Set.of(
        "SCHEDULING",
        "BATCH_INGESTION",
        "FILE_INGESTION",
        "M2_GOLDEN"
    );

    @Override
    public ObservationResult observe(ObservationCommand command) {
        String invalid = validate(command);
        if (invalid != null) {
            return ObservationResult.unknown("CHAIN_METRIC_COMMAND_INVALID", invalid);
        }
        // Reached only once validation passes, so callers can tell a malformed command from a
        // valid one.
        return ObservationResult.unsupported(
            "CHAIN_METRIC_RUNTIME_NOT_CONFIGURED",
            "阶段A未配置外部资源、成本或拓扑观察入口"
        );
    }

    /**
     * Returns null when every check passes; otherwise returns the first failing check's message.
     */
    private static String validate(ObservationCommand command) {
        // Ids must be positive and the start strictly before the end, with a span of at most 31
        // days: day 1 00:00 to day 32 00:00 is exactly 31 days and passes, while one second longer
        // fails.
        if (command == null
            || command.observationRequestId() <= 0L
            || command.actorId() <= 0L
            || command.orgId() <= 0L
            || command.startedFrom() == null
            || command.startedTo() == null
            || !command.startedFrom().isBefore(command.startedTo())
            || Duration.between(command.startedFrom(), command.startedTo())
                .compareTo(Duration.ofDays(31)) > 0) {
            return "观察请求作用域或时间范围不完整";
        }
        // The 500-entry cap is checked before the per-run loop, so oversized lists are rejected
        // without inspecting their entries.
        if (command.ownerRuns().size() > 500) {
            return "Owner运行引用超过允许上限";
        }
        // A null filter means no filtering and is accepted.
        if (command.sourceFilter() != null && !SOURCES.contains(command.sourceFilter())) {
            return "任务来源不合法";
        }
        Set<String> unique = new HashSet<>();
        for (OwnerRunReference run : command.ownerRuns()) {
            if (run == null
                || !SOURCES.contains(run.source())
                || run.runId() <= 0L
                || run.ownerReference() == null
                || !REFERENCE.matcher(run.ownerReference()).matches()
                || run.normalizedStatus() == null
                || run.normalizedStatus().isBlank()) {
                return "Owner运行证据不完整";
            }
            // Duplicates are keyed by source plus run id, so id 7 under two different sources is
            // allowed, but SCHEDULING:7 twice is rejected.
            if (!unique.add(run.source() + ':' + run.runId())) {
                return "Owner运行引用重复";
            }
        }
        return null;
    }
}
