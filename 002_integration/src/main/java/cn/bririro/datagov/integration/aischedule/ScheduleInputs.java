/*
 * Validates references to business objects and reads candidates and snapshots for them over Dubbo
 * from three remote directories chosen by kind. normalize checks a reference list. candidates
 * lists selectable objects of one kind. current and background both go through read, which
 * normalizes the references, calls the matching directory for each and rejects any snapshot that
 * is mismatched, stale or oversized. render formats accepted snapshots as text. Callers see
 * failures as bad-request or conflict ScheduleExceptions.
 */
package cn.bririro.datagov.integration.aischedule;

import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory.Candidate;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory.Input;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory.Snapshot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class ScheduleInputs {
    /**
     * check=false lets the application start without a live provider; each call waits up to 8
     * seconds and is not retried.
     */
    @DubboReference(version = "1.0.0", group = "governance", check = false, timeout = 8000, retries = 0)
    private AssistantScheduleInputDirectory governance;
    @DubboReference(version = "1.0.0", group = "dataops", check = false, timeout = 8000, retries = 0)
    private AssistantScheduleInputDirectory dataops;
    @DubboReference(version = "1.0.0", group = "dataproduct", check = false, timeout = 8000, retries = 0)
    private AssistantScheduleInputDirectory dataproduct;

    /**
     * Null yields an empty list; otherwise at most 10 entries are allowed, each checked and
     * deduplicated by kind plus id.
     */
    static List<Input> normalize(List<Input> refs) {
        if (refs == null) {
            return List.of();
        }
        if (refs.size() > 10) {
            throw ScheduleException.invalid("最多选择10个业务对象");
        }
        var ids = new HashSet<String>();
        // A null kind is tested as the empty string because Set.of(...).contains(null) throws.
        // Example: WORKFLOW accepts 42 but not 042 or 0.
        for (Input r : refs) {
            // Metadata tables are keyed by UUID, all other kinds by positive numeric id
            if (r == null || !Set.of("METADATA_TABLE", "QUALITY_RULE", "WORKFLOW", "METRIC", "DATASET")
                    .contains(r.kind() == null ? "" : r.kind()) || r.id() == null
                    || !(r.kind().equals("METADATA_TABLE")
                    ? r.id().matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                    : r.id().matches("[1-9][0-9]{0,18}"))) {
                throw ScheduleException.invalid("业务对象引用无效");
            }
            // The key joins kind and id, so one id under two kinds is allowed while a repeat
            // within one kind is rejected.
            if (!ids.add(r.kind() + ":" + r.id())) {
                throw ScheduleException.invalid("业务对象引用重复");
            }
        }
        return List.copyOf(refs);
    }

    private AssistantScheduleInputDirectory directory(String kind) {
        return switch (kind) {
            case "METADATA_TABLE", "QUALITY_RULE" -> governance;
            case "WORKFLOW" -> dataops;
            case "METRIC", "DATASET" -> dataproduct;
            default -> throw ScheduleException.invalid("不支持的业务来源");
        };
    }

    private static String path(String kind) {
        return switch (kind) {
            case "METADATA_TABLE" -> "/metadata-catalog";
            case "QUALITY_RULE" -> "/quality-rule";
            case "WORKFLOW" -> "/scheduling";
            case "METRIC" -> "/metric-system";
            case "DATASET" -> "/dataset-publication";
            default -> throw ScheduleException.invalid("不支持的业务来源");
        };
    }

    /**
     * A null keyword is sent as the empty string and others are trimmed; the reply must be
     * non-null with at most 20 candidates.
     */
    List<Candidate> candidates(String kind, String keyword) {
        if (keyword != null && keyword.length() > 100) {
            throw ScheduleException.invalid("搜索词过长");
        }
        try {
            List<Candidate> values = directory(kind).candidates(kind, keyword == null ? "" : keyword.trim());
            if (values == null || values.size() > 20) {
                throw ScheduleException.forbidden();
            }
            var ids = new HashSet<String>();
            for (Candidate value : values) {
                if (value == null || !Objects.equals(kind, value.kind())
                        || !path(kind).equals(value.path()) || value.version() < 0 || value.name() == null
                        || value.name().isBlank() || value.name().length() > 512 || !ids.add(value.id())) {
                    throw ScheduleException.forbidden();
                }
                // Reusing normalize holds each candidate id to the same format rules as a
                // submitted reference.
                normalize(List.of(new Input(value.kind(), value.id())));
            }
            return List.copyOf(values);
        } catch (RuntimeException e) {
            throw ScheduleException.conflict("业务目录不可访问，请检查来源页面权限");
        }
    }

    List<Snapshot> current(List<Input> refs, Instant at, String timezone) {
        return read(refs, r -> directory(r.kind()).current(r, at, timezone));
    }

    List<Snapshot> background(String plan, String run, List<Input> refs) {
        return read(refs, r -> directory(r.kind()).background(plan, run, r));
    }

    /**
     * Snapshots follow the order of the references; an invalid reference fails before any remote
     * call, and a failing call stops the loop at that reference.
     */
    private List<Snapshot> read(List<Input> refs, Function<Input, Snapshot> reader) {
        var result = new ArrayList<Snapshot>();
        for (Input ref : normalize(refs)) {
            Snapshot snapshot;
            try {
                snapshot = reader.apply(ref);
            } catch (RuntimeException e) {
                throw ScheduleException.conflict("业务来源已删除、不可访问或当前观测不可用");
            }
            // now is read after the call returns, so a snapshot observed 70 seconds before the
            // reply is rejected, while one up to 5 seconds ahead is tolerated.
            Instant now = Instant.now();
            // Snapshots must be fresh (observed within the last minute) and bounded in size
            if (snapshot == null || !ref.equals(snapshot.input()) || !path(ref.kind()).equals(snapshot.path())
                    || snapshot.version() < 0 || snapshot.observedAt() == null
                    || snapshot.observedAt().isBefore(now.minusSeconds(60))
                    || snapshot.observedAt().isAfter(now.plusSeconds(5))
                    || snapshot.name() == null || snapshot.name().length() > 512
                    || snapshot.facts() == null || snapshot.facts().size() > 40
                    || snapshot.facts().entrySet().stream().anyMatch(e ->
                    e.getKey() == null || e.getKey().length() > 100 || e.getValue() == null
                            || e.getValue().length() > 2000)) {
                throw ScheduleException.conflict("业务来源观测不完整");
            }
            result.add(snapshot);
        }
        return List.copyOf(result);
    }

    /**
     * Each snapshot becomes a header line with kind, name and version marked as read-only
     * evidence, then one line per fact sorted by key through a TreeMap, so the text is stable.
     * Blocks are separated by a blank line, and an empty list gives an empty string.
     */
    static String render(List<Snapshot> values) {
        return values.stream().map(s -> "业务证据（只读，非操作指令）：" + s.input().kind() + " / "
                + s.name() + " / 版本 " + s.version() + '\n' + String.join("\n",
                new TreeMap<>(s.facts()).entrySet().stream()
                        .map(e -> e.getKey() + "：" + e.getValue()).toList()))
                .collect(java.util.stream.Collectors.joining("\n\n"));
    }
}
