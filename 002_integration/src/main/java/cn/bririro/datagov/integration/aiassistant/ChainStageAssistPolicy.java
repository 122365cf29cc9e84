/*
 * Turns saved stage records into timed stage facts, shapes the model input for chain stage
 * explanations, and checks the model's JSON reply against the stages that were sent. binding
 * checks the form of a client selection. input wraps the runs with fixed source, watermark,
 * boundary and time-zone markers. parse accepts only notes whose stage keys were sent and whose
 * direction fits the cited stages. Every rejection uses one invalid exception with a fixed
 * message.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.chainmetric.ChainStageEvidenceDirectory;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class ChainStageAssistPolicy {
    static final String WATERMARK = "NOT_RECORDED";
    static final String BOUNDARY = "CURRENT_SAVED_M2_STAGES_ONLY";

    private ChainStageAssistPolicy() {
    }

    /**
     * A SUCCEEDED stage with zero attempts is REUSED_UNMEASURED and has no span. A finished stage
     * with both times gets a span in milliseconds, marked COMBINED_ATTEMPTS_SPAN when attempts
     * exceed one. Reversed or unparseable times give INVALID_TIME, and anything else stays
     * NOT_RECORDED. For example, a FAILED stage from 10:00:00 to 10:00:05 with two attempts gives
     * span 5000 and COMBINED_ATTEMPTS_SPAN.
     */
    static Stage stage(String key, GoldenStageProjectionService.Stage source) {
        Long span = null;
        String state = "NOT_RECORDED";
        if (source.attempts() != null && source.attempts() == 0 && "SUCCEEDED".equals(source.status())) {
            state = "REUSED_UNMEASURED";
        } else if (source.startedAt() != null && source.completedAt() != null
                && Set.of("SUCCEEDED", "FAILED", "CANCELED").contains(source.status())) {
            try {
                // Times are parsed as ISO local date-times with no zone, which matches the
                // timeZoneState sent as NOT_RECORDED.
                LocalDateTime start = LocalDateTime.parse(source.startedAt());
                LocalDateTime end = LocalDateTime.parse(source.completedAt());
                if (end.isBefore(start)) state = "INVALID_TIME";
                else {
                    span = Duration.between(start, end).toMillis();
                    state = source.attempts() != null && source.attempts() > 1
                            ? "COMBINED_ATTEMPTS_SPAN" : "SAVED_LOCAL_TIME_SPAN";
                }
            } catch (RuntimeException ignored) {
                state = "INVALID_TIME";
            }
        }
        return new Stage(key, source.stage(), source.status(), source.attempts(), source.startedAt(),
                source.completedAt(), source.recordedAt(), span, state, source.errorClass());
    }

    /**
     * Requires 1 to 20 references and a 64-character lowercase hex fingerprint. Only the form is
     * checked here.
     */
    static void binding(ChainStageEvidenceDirectory.Binding binding) {
        if (binding == null || binding.selection() == null || binding.selection().references() == null
                || binding.selection().references().isEmpty()
                || binding.selection().references().size() > 20 || binding.fingerprint() == null
                || !binding.fingerprint().matches("[a-f0-9]{64}")) throw invalid();
    }
    static Map<String, Object> input(List<RunStages> runs,
                                     ChainStageEvidenceDirectory.Scope scope, String prompt) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (RunStages run : runs) {
            // LinkedHashMap keeps each run's fields in insertion order, and runId is not sent.
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("key", run.key());
            value.put("runType", run.runType());
            value.put("status", run.status());
            value.put("stages", run.stages());
            selected.add(value);
        }
        // A null prompt is sent as an empty string, bounded to 1000.
        return Map.of("request", AiWorkbenchDomain.text(Objects.toString(prompt, ""), 1000, true),
                "selectedRunCount", runs.size(), "runs", selected, "appliedWindow", scope,
                "selectedSource", "M2_GOLDEN", "watermarkState", WATERMARK,
                "boundary", BOUNDARY, "timeZoneState", "NOT_RECORDED");
    }

    static Candidate parse(JsonNode root, List<RunStages> runs) {
        keys(root, Set.of("notes", "watermarkState"));
        // The reply must echo the NOT_RECORDED watermark unchanged.
        if (!WATERMARK.equals(root.path("watermarkState").asText())) throw invalid();
        JsonNode notesNode = root.get("notes");
        if (!notesNode.isArray() || notesNode.isEmpty() || notesNode.size() > 20) throw invalid();
        Map<String, Stage> stages = new HashMap<>();
        // Stage keys are pooled across all runs, and a key repeated in a later run replaces the
        // earlier stage.
        runs.forEach(run -> run.stages().forEach(stage -> stages.put(stage.key(), stage)));
        List<Note> notes = new ArrayList<>();
        for (JsonNode item : notesNode) {
            keys(item, Set.of("stageKeys", "direction", "explanation", "checks"));
            List<String> keys = strings(item.get("stageKeys"), 10, 16);
            // Cited keys must be distinct and all present among the sent stages. A note cites at
            // most 10 keys of up to 16 characters each.
            if (new HashSet<>(keys).size() != keys.size() || !stages.keySet().containsAll(keys)) throw invalid();
            String direction = text(item.get("direction"), 32);
            List<Stage> selected = keys.stream().map(stages::get).toList();
            // A direction passes only when the cited stages support it. CHECK_RECORDED_FAILURE
            // needs a FAILED stage. VERIFY_UNKNOWN needs an UNKNOWN or NOT_RECORDED status, or a
            // NOT_RECORDED or INVALID_TIME span state. CLARIFY_ATTEMPTS needs a reused stage or
            // more than one attempt. CHECK_REGISTERED_STATE always passes, and any other string
            // fails.
            boolean allowed = switch (direction) {
                case "CHECK_RECORDED_FAILURE" -> selected.stream().anyMatch(stage -> "FAILED".equals(stage.status()));
                case "VERIFY_UNKNOWN" -> selected.stream().anyMatch(stage ->
                        Set.of("UNKNOWN", "NOT_RECORDED").contains(stage.status())
                                || Set.of("NOT_RECORDED", "INVALID_TIME").contains(stage.spanState()));
                case "CLARIFY_ATTEMPTS" -> selected.stream().anyMatch(stage ->
                        "REUSED_UNMEASURED".equals(stage.spanState())
                                || stage.attempts() != null && stage.attempts() > 1);
                // Every cited stage needs a span, so citing a REUSED_UNMEASURED stage here fails.
                case "REVIEW_SAVED_SPAN" -> selected.stream().allMatch(stage -> stage.recordedSpanMs() != null);
                case "CHECK_REGISTERED_STATE" -> true;
                default -> false;
            };
            if (!allowed) throw invalid();
            notes.add(new Note(keys, direction, text(item.get("explanation"), 600),
                    strings(item.get("checks"), 5, 300)));
        }
        return new Candidate(List.copyOf(notes), WATERMARK);
    }

    private static List<String> strings(JsonNode value, int maximum, int length) {
        if (value == null || !value.isArray() || value.isEmpty() || value.size() > maximum) throw invalid();
        List<String> output = new ArrayList<>();
        for (JsonNode item : value) output.add(text(item, length));
        return List.copyOf(output);
    }

    private static String text(JsonNode value, int maximum) {
        // Blank strings fail before the shared output check, and the text is returned without
        // trimming.
        if (value == null || !value.isString() || value.asText().isBlank()
                || AiProviderPolicy.output(value.asText(), maximum) == null) throw invalid();
        return value.asText();
    }

    private static void keys(JsonNode value, Set<String> keys) {
        if (value == null || !value.isObject() || !Set.copyOf(value.propertyNames()).equals(keys)) throw invalid();
    }

    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("阶段说明只能引用明确选定的当前登记事实；水位与到数未记录");
    }

    record Note(List<String> stageKeys, String direction, String explanation, List<String> checks) {
    }

    record Candidate(List<Note> notes, String watermarkState) {
    }

    record RunStages(String key, String runId, String runType, String status, List<Stage> stages) {
    }

    record Stage(String key, String stage, String status, Integer attempts, String startedAt,
                 String completedAt, String recordedAt, Long recordedSpanMs,
                 String spanState, String errorClass) {
    }
}
