/*
 * Builds the model input for anomaly-series assistance and checks the model's reply against the
 * same context. input packs the observed points, the evaluation, the server-computed threshold
 * options, the scope, a bounded user statement and a fixed evidence-boundary marker into a map.
 * parse accepts only hypotheses that cite keys of those points and a threshold option id from that
 * list. Every text field is limited in length and screened for SQL keywords, URLs and credential
 * words.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.anomalydetection.AnomalySeriesDirectory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import tools.jackson.databind.JsonNode;

final class AnomalySeriesAssistPolicy {
    private AnomalySeriesAssistPolicy() {}

    static Map<String, Object> input(AnomalySeriesDirectory.Context context, String prompt) {
        // A context needs 4 to 51 points and at least one threshold option; observationScope is
        // not checked here, but Map.of throws NullPointerException on any null value.
        if (context == null || context.points() == null ||
                context.points().size() < 4 || context.points().size() > 51 ||
                context.evaluation() == null || context.thresholdOptions() == null ||
                context.thresholdOptions().isEmpty()) {
            throw invalid();
        }
        return Map.of(
                "observations", context.points(),
                "calculation", context.evaluation(),
                "thresholdOptions", context.thresholdOptions(),
                "observationScope", context.observationScope(),
                "userStatement", AiWorkbenchDomain.text(prompt, 1_200, false),
                "evidenceBoundary", "PHYSICAL_HISTORIC_TABLE_COUNT_SAMPLING_TIMES_NOT_BUSINESS_WINDOWS_NO_CAUSAL_PROOF");
    }

    static Candidate parse(JsonNode node, AnomalySeriesDirectory.Context context) {
        exact(node, Set.of("hypotheses", "thresholdOptionId", "reviewNotes"));
        JsonNode list = node.get("hypotheses");
        // The reply must contain one to five hypotheses.
        if (list == null || !list.isArray() || list.size() < 1 || list.size() > 5) {throw invalid();}
        Set<String> keys = context.points().stream().map(AnomalySeriesDirectory.Point::key)
                .collect(Collectors.toSet());
        ArrayList<Hypothesis> values = new ArrayList<>();
        for (JsonNode item : list) {
            exact(item, Set.of("text", "evidenceKeys"));
            JsonNode ids = item.get("evidenceKeys");
            // Each hypothesis cites between one and as many keys as there are distinct points.
            // Every key must be text, present in this context and not repeated within the
            // hypothesis.
            if (ids == null || !ids.isArray() || ids.isEmpty() || ids.size() > keys.size()) {
                throw invalid();
            }
            ArrayList<String> selected = new ArrayList<>();
            for (JsonNode id : ids) {
                if (!id.isTextual() || !keys.contains(id.asText()) || selected.contains(id.asText())) {
                    throw invalid();
                }
                selected.add(id.asText());
            }
            // The prefix is added after validation, so the 450-character limit applies only to the
            // model's own text.
            values.add(new Hypothesis("待验证假设：" + text(item, "text", 450), List.copyOf(selected)));
        }
        String option = text(node, "thresholdOptionId", 80);
        // The chosen option must equal the key of one of the server-supplied threshold options.
        if (context.thresholdOptions().stream().noneMatch(item -> item.key().equals(option))) {
            throw invalid();
        }
        return new Candidate(List.copyOf(values), option, text(node, "reviewNotes", 1_000));
    }

    private static void exact(JsonNode node, Set<String> expected) {
        if (node == null || !node.isObject() || !new HashSet<>(node.propertyNames()).equals(expected)) {
            throw invalid();
        }
    }

    private static String text(JsonNode node, String name, int length) {
        JsonNode value = node.get(name);
        // The match ignores case and spans lines. Keywords such as DROP must be whole words, but
        // password, secret, token and credential match inside any word, so "tokens" is rejected
        // too.
        if (value == null || !value.isTextual() ||
                AiProviderPolicy.output(value.asText(), length) == null ||
                value.asText().matches("(?is).*(\\b(SELECT|INSERT|UPDATE|DELETE|DROP|TRUNCATE|ALTER|CREATE|CALL|EXEC|SCRIPT|SHELL)\\b|https?://|jdbc:|password|secret|token|credential|\\.\\./).*")) {
            throw invalid();
        }
        // Stored text is trimmed only after it has passed the checks.
        return value.asText().trim();
    }

    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("原因假设必须引用本次真实观察，阈值只能选择服务器计算候选");
    }

    record Hypothesis(String text, List<String> evidenceKeys) {}

    record Candidate(List<Hypothesis> hypotheses, String thresholdOptionId,
                     String reviewNotes) {}
}
