/*
 * Checks both sides of the relation assist exchange. input builds the payload sent to the model
 * from the facts the user selected, and candidates checks the model's reply against the same
 * context and selection. Every rejection uses the same IllegalArgumentException, which the caller
 * turns into its own error or result. Unknown keys, restricted endpoints and unexpected JSON
 * properties are refused, so a reply can only name endpoints and evidence keys that were part of
 * the input that was sent.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.metadatarelation.MetadataRelationDeclarationDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tools.jackson.databind.JsonNode;

final class MetadataRelationDeclarationAssistPolicy {
    private MetadataRelationDeclarationAssistPolicy() {
    }

    /**
     * The selection must hold 1 to 50 distinct keys. The HashSet size comparison finds repeats:
     * for example, [a, b, a] gives a set of 2 against a list of 3 and is rejected.
     */
    static Map<String, Object> input(MetadataRelationDeclarationDirectory.Context context,
                List<String> selected, String prompt) {
        if (selected == null || selected.isEmpty() || selected.size() > 50
                || new java.util.HashSet<>(selected).size() != selected.size()) throw invalid();
        HashMap<String, MetadataRelationDeclarationDirectory.Endpoint> nodes = new HashMap<>();
        context.endpoints().forEach(endpoint -> nodes.put(endpoint.key(), endpoint));
        HashMap<String, MetadataRelationDeclarationDirectory.Fact> facts = new HashMap<>();
        context.facts().forEach(f -> facts.put(f.key(), f));
        var values = new ArrayList<MetadataRelationDeclarationDirectory.Fact>();
        // Keyed by endpoint key, so an endpoint shared by several selected facts is sent only
        // once. Endpoints come out sorted by key, not in selection order.
        var fields = new TreeMap<String, Map<String, Object>>();
        for (String key : selected) {
            MetadataRelationDeclarationDirectory.Fact fact = facts.get(key);
            if (fact == null) throw invalid();
            // Every endpoint a selected fact refers to must exist and be unrestricted.
            var refs = new ArrayList<String>();
            refs.add(fact.leftKey());
            if (fact.rightKey() != null) refs.add(fact.rightKey());
            for (String ref : refs) {
                MetadataRelationDeclarationDirectory.Endpoint e = nodes.get(ref);
                if (e == null || e.restricted()) throw invalid();
                var field = new LinkedHashMap<String, Object>();
                // Label and type pass through safe, so text that fails the output check is masked
                // with a placeholder instead of failing the whole request.
                field.put("key", e.key()); field.put("label", safe(e.label())); field.put("type", safe(e.type()));
                // A null field marks a table-level endpoint.
                field.put("granularity", e.field() == null ? "TABLE" : "FIELD");
                field.put("precision", e.precision()); field.put("scale", e.scale()); field.put("nullable", e.nullable());
                fields.put(ref, field);
            }
            values.add(fact);
        }
        // Map.of rejects null values, so a null scope note or prompt fails with a
        // NullPointerException rather than the invalid marker.
        return Map.of("scope", context.scopeNote(), "endpoints", List.copyOf(fields.values()),
                "facts", values, "request", prompt);
    }

    static List<MetadataRelationDeclarationDirectory.Candidate> candidates(JsonNode value,
                MetadataRelationDeclarationDirectory.Context context, List<String> selected) {
        // The top-level object must contain exactly the candidates property. An empty array is
        // accepted and yields no candidates.
        keys(value, Set.of("candidates"));
        JsonNode rows = value.get("candidates");
        if (rows == null || !rows.isArray() || rows.size() > 50) throw invalid();
        var endpoints = new java.util.HashSet<String>();
        // Allowed endpoints are those referenced by the selected facts, minus any that the context
        // marks as restricted.
        context.facts().stream().filter(f -> selected.contains(f.key())).forEach(f -> {
            endpoints.add(f.leftKey());
            if (f.rightKey() != null) endpoints.add(f.rightKey());
        });
        context.endpoints().stream().filter(MetadataRelationDeclarationDirectory.Endpoint::restricted)
                .forEach(e -> endpoints.remove(e.key()));
        var result = new ArrayList<MetadataRelationDeclarationDirectory.Candidate>();
        for (JsonNode row : rows) {
            // Each row needs exactly these five properties. A single bad row rejects the whole
            // reply, not only that row.
            keys(row, Set.of("leftKey", "rightKey", "kind", "evidenceKeys", "reason"));
            String left = text(row, "leftKey", 64); String right = text(row, "rightKey", 64);
            String kind = text(row, "kind", 32);
            // A row is refused if either end is outside the allowed set, if both ends are the same
            // key, or if the kind is not one of the two accepted values.
            if (!endpoints.contains(left) || !endpoints.contains(right) || left.equals(right)
                    || !Set.of("RELATED_TO", "DECLARES_DEPENDENCY").contains(kind)) throw invalid();
            JsonNode refs = row.get("evidenceKeys");
            if (refs == null || !refs.isArray() || refs.isEmpty() || refs.size() > 10) throw invalid();
            var evidence = new ArrayList<String>();
            for (JsonNode ref : refs) {
                // Each evidence key must be a string taken from the user's selection, and repeats
                // are refused. For example, [f1, f1] fails on the second entry.
                if (!ref.isTextual() || !selected.contains(ref.asText()) || evidence.contains(ref.asText())) throw invalid();
                evidence.add(ref.asText());
            }
            result.add(new MetadataRelationDeclarationDirectory.Candidate(left, right, kind, List.copyOf(evidence),
                    text(row, "reason", 500)));
        }
        return List.copyOf(result);
    }

    private static void keys(JsonNode value, Set<String> allowed) {
        // Set equality means the property names must match the allowed set exactly, with none
        // missing and none extra.
        if (value == null || !value.isObject() || !new HashSet<>(value.propertyNames()).equals(allowed)) throw invalid();
    }
    private static String text(JsonNode value, String key, int size) {
        JsonNode text = value.get(key);
        // Blank or non-text values are rejected, and so is a null from AiProviderPolicy.output at
        // the given size.
        if (text == null || !text.isTextual() || text.asText().isBlank()
                || AiProviderPolicy.output(text.asText(), size) == null) throw invalid();
        return text.asText();
    }
    private static String safe(String value) {
        return AiProviderPolicy.output(value, 512) == null ? "[已隐藏]" : value;
    }
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("RELATION_CANDIDATE_INVALID"); }
}
