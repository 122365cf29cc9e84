/*
 * Builds the model input for a multi-metric review and checks the model's JSON reply against the
 * same selection. selected resolves the chosen references into a key-to-metric map, and input and
 * parse both call it, so the keys shown to the model are the only keys it may cite. parse enforces
 * exact object key sets, count and length limits, and non-executable definitions. It allows
 * proposals only for DRAFT metrics in an ENABLED dimension, and every failure throws one uniform
 * invalid error.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.qualitymodel.QualityModelReviewDirectory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import tools.jackson.databind.JsonNode;

final class QualityModelReviewAssistPolicy {
    private QualityModelReviewAssistPolicy() {}

    /**
     * Requires 2 to 20 references, at most 100 definitions and non-null weights. Each reference
     * must match exactly one definition by id and version, and ids and resulting keys must not
     * repeat. For example, A v1 and B v2 give {keyA, keyB} in selection order, while two
     * definitions both matching A v1 make the selection invalid.
     */
    static Map<String, QualityModelReviewDirectory.Metric> selected(QualityModelReviewDirectory.Context c) {
        if (c == null || c.selection() == null || c.selection().metrics() == null
                || c.selection().metrics().size() < 2 || c.selection().metrics().size() > 20
                || c.metrics() == null || c.metrics().size() > 100 || c.weights() == null) throw invalid();
        LinkedHashMap<String, QualityModelReviewDirectory.Metric> out = new LinkedHashMap<>(); java.util.Set<String> ids = new java.util.HashSet<>();
        for (QualityModelReviewDirectory.Reference r : c.selection().metrics()) {
            if (r == null || !ids.add(r.metricId())) throw invalid();
            var matches = c.metrics().stream().filter(m -> m.metricId().equals(r.metricId()) && m.version() == r.version()).toList();
            if (matches.size() != 1 || out.put(matches.getFirst().key(), matches.getFirst()) != null) throw invalid();
        } return out;
    }

    static Map<String, Object> input(QualityModelReviewDirectory.Context c, String prompt) {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        // A null prompt becomes an empty string before the 1000-character text check.
        root.put("request", AiWorkbenchDomain.text(Objects.toString(prompt, ""), 1000, true));
        // Names go through safe, so the model sees a fixed placeholder instead of a missing or
        // rejected value.
        root.put("dimensionName", safe(c.dimensionName(), 200)); root.put("dimensionStatus", c.dimensionStatus());
        // The count and weights cover all definitions in the dimension, not only the selected
        // ones, and give the model context beyond the selection.
        root.put("completeDefinitionCount", c.metrics().size()); root.put("allStatusDeclaredWeights", c.weights());
        ArrayList<Map<String,Object>> rows = new ArrayList<>();
        for (var m : selected(c).values()) { LinkedHashMap<String,Object> row = new LinkedHashMap<>();
            row.put("key", m.key()); row.put("name", safe(m.name(), 200)); row.put("status", m.status());
            row.put("declaredWeight", m.weight()); row.put("declaredCalculationDefinition", safe(m.calculationDefinition(), 2000));
            row.put("thresholdOperator", m.thresholdOperator()); row.put("thresholdValue", m.thresholdValue());
            row.put("thresholdUpperValue", m.thresholdUpperValue()); row.put("declaredTargetValue", m.targetValue());
            row.put("declaredObjectGroup", m.objectGroup()); row.put("declaredStandardGroup", m.standardGroup());
            rows.add(row); } root.put("selectedDefinitions", rows); return root;
    }

    static Parsed parse(JsonNode value, QualityModelReviewDirectory.Context c) {
        // The reply must be an object with exactly findings and proposals; the selection is
        // resolved again from the context passed in.
        keys(value, java.util.Set.of("findings","proposals")); var selected = selected(c); JsonNode findings = value.get("findings"); JsonNode proposals = value.get("proposals");
        if (!findings.isArray() || findings.size() > 20 || !proposals.isArray() || proposals.size() > 20) throw invalid();
        ArrayList<Finding> f = new ArrayList<>(); for (JsonNode row : findings) { keys(row, java.util.Set.of("metricKeys","explanation","checks"));
            // Each finding cites 1 to 20 keys of up to 4 characters; they must all be selected
            // keys and must not repeat.
            List<String> refs = strings(row.get("metricKeys"), 20, 4); if (!selected.keySet().containsAll(refs) || new HashSet<>(refs).size() != refs.size()) throw invalid();
            f.add(new Finding(refs, text(row.get("explanation"), 1500), strings(row.get("checks"), 5, 400))); }
        java.util.Set<String> used = new java.util.HashSet<>(); ArrayList<Suggested> p = new ArrayList<>();
        for (JsonNode row : proposals) { keys(row, java.util.Set.of("metricKey","weight","calculationDefinition","reason")); String key = text(row.get("metricKey"), 4);
            // A key may be proposed at most once, and only for a metric in DRAFT status while the
            // dimension is ENABLED.
            var m = selected.get(key); if (m == null || !used.add(key) || !"DRAFT".equals(m.status()) || !"ENABLED".equals(c.dimensionStatus())) throw invalid();
            // The weight allows at most three integer digits with no leading zero and up to four
            // decimals, and must not exceed 100. For example, "100.0000" passes because compareTo
            // gives 0, "100.5" fails the bound, and "05" or "-1" fail the pattern.
            String weight = text(row.get("weight"), 8); if (!weight.matches("(?:0|[1-9][0-9]{0,2})(?:\\.[0-9]{1,4})?")
                    || new BigDecimal(weight).compareTo(new BigDecimal("100")) > 0) throw invalid();
            // Reject definitions that look like statements or scripts rather than a descriptive rule.
            String def = text(row.get("calculationDefinition"), 2000); if (def.matches("(?is).*(;|`|\\$\\{|#\\{|\\b(select|insert|update|delete|merge|drop|alter|truncate|call|exec(?:ute)?|javascript|python|shell|groovy)\\b).*")) throw invalid();
            // The metric id and version come from the directory entry, never from the model's
            // text.
            p.add(new Suggested(key, new QualityModelReviewDirectory.Proposal(m.metricId(), m.version(), weight, def), text(row.get("reason"), 1000))); }
        return new Parsed(List.copyOf(f), List.copyOf(p));
    }
    /**
     * The set of property names must equal the expected set exactly, so both missing and extra
     * keys are rejected.
     */
    static void keys(JsonNode value, java.util.Set<String> keys) { if (value == null || !value.isObject() || !new java.util.HashSet<>(value.propertyNames()).equals(keys)) throw invalid(); }
    /**
     * Accepts only a non-blank string that passes the output check at the given limit.
     */
    static String text(JsonNode value, int max) { if (value == null || !value.isTextual() || value.asText().isBlank() || AiProviderPolicy.output(value.asText(), max) == null) throw invalid(); return value.asText(); }
    /**
     * Requires a non-empty array of at most max items, each checked by text with the per-item
     * length.
     */
    static List<String> strings(JsonNode value, int max, int length) { if (value == null || !value.isArray() || value.isEmpty() || value.size() > max) throw invalid();
        ArrayList<String> out = new ArrayList<>(); for (JsonNode v : value) out.add(text(v, length)); return List.copyOf(out); }
    /**
     * A null or blank value and a value that fails the output check get two different fixed
     * placeholders, so unusable text is never sent on.
     */
    static String safe(String value, int max) { return value == null || value.isBlank() ? "未登记" : AiProviderPolicy.output(value, max) == null ? "[已隐藏]" : value; }
    /**
     * Every check shares this one message, so the caller cannot tell which rule failed.
     */
    static AiProviderDomainException invalid() { return AiProviderDomainException.invalid("组合审阅只能引用所选指标；草稿候选仅含独立权重和非执行口径，不生成总质量分"); }

    record Parsed(List<Finding> findings, List<Suggested> proposals) {}
    record Finding(List<String> metricKeys, String explanation, List<String> checks) {}
    record Suggested(String metricKey, QualityModelReviewDirectory.Proposal proposal, String reason) {}
}
