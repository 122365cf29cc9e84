/*
 * Prepares model input for a quality-model metric draft and validates the model's reply. input
 * first checks that the requested fields belong to the selected scope. It then assembles the
 * dimension, declared metric weights, selected fields, the user's partial draft filtered by
 * draft(), and the request text. parse requires exactly ten top-level keys, check fields drawn
 * from the selection, and a scoring block from which it writes a fixed-form calculation
 * description. It also requires decimal strings for threshold, weight and target, and a threshold
 * shape matching the operator. The result is an unmodifiable field map ready to fill the user's
 * draft, plus review text.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.qualitymodel.QualityModelAssistDirectory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class QualityModelAssistPolicy {
    private QualityModelAssistPolicy() {}

    /**
     * fields uses the same seven keys that draft() accepts, so a candidate can be merged straight
     * back into a user draft.
     */
    record Candidate(Map<String, Object> fields, List<String> checkFields, String weightReason, String reviewNotes) {}

    /**
     * context.selection().fields() must be non-null; when a scope is present, the selection must
     * be non-empty and every name must exist among the scope's fields.
     */
    static Map<String, Object> input(QualityModelAssistDirectory.Context context, Map<String, Object> draft, String prompt) {
        List<String> selection = context.selection().fields();
        if (context.scope() != null && (selection.isEmpty() || !context.scope().fields().stream()
                .map(QualityModelAssistDirectory.Field::name).toList().containsAll(selection))) throw invalid();
        // Insertion order is kept so the serialized input lists sections in a stable order.
        LinkedHashMap<String, Object> input = new LinkedHashMap<>();
        input.put("dimension", Map.of("name", safe(context.dimension().name(), 200),
                "description", safe(context.dimension().description(), 1000)));
        input.put("declaredMetricWeights", context.metrics().stream().map(value -> Map.of(
                "name", safe(value.name(), 200), "weight", value.weight(), "state", value.status())).toList());
        // Only fields the user selected are sent, as whole Field objects; without a scope, only an
        // UNSPECIFIED marker is sent.
        input.put("selectedScope", context.scope() == null ? Map.of("state", "UNSPECIFIED") : Map.of(
                "object", context.scope().reference(),
                "fields", context.scope().fields().stream().filter(value -> selection.contains(value.name())).toList()));
        input.put("userDraft", draft(draft));
        input.put("request", AiWorkbenchDomain.text(prompt, 2000, false));
        return input;
    }

    /**
     * At most seven entries, each key from the allowed set and each value a String of at most 2000
     * characters; null values are dropped, not rejected.
     */
    static Map<String, Object> draft(Map<String, Object> source) {
        if (source == null || source.size() > 7) throw invalid();
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) continue;
            // Blank text skips the output check, so {"weight": "  "} is kept as is, while a
            // non-blank value must pass AiProviderPolicy.output.
            if (!Set.of("metricName", "calculationDefinition", "thresholdOperator", "thresholdValue",
                    "thresholdUpperValue", "weight", "targetValue").contains(key) || !(value instanceof String text)
                    || text.length() > 2000 || !text.isBlank() && AiProviderPolicy.output(text, 2000) == null) throw invalid();
            result.put(key, text);
        }
        return result;
    }

    static Candidate parse(JsonNode root, List<String> selection) {
        keys(root, Set.of("metricName", "checkFields", "scoring", "thresholdOperator", "thresholdValue",
                "thresholdUpperValue", "weight", "targetValue", "weightReason", "reviewNotes"));
        JsonNode fieldNodes = root.get("checkFields");
        // A missing checkFields cannot reach here, because keys() already required it, but it must
        // be an array of at most 20 entries.
        if (!fieldNodes.isArray() || fieldNodes.size() > 20) throw invalid();
        ArrayList<String> fields = new ArrayList<>();
        for (JsonNode node : fieldNodes) {
            // Each entry must be text from the selection and unique; with selection ["a","b"],
            // ["a","a"] and ["c"] both reject.
            if (!node.isTextual() || !selection.contains(node.asText()) || fields.contains(node.asText())) throw invalid();
            fields.add(node.asText());
        }
        // An empty list is allowed only when nothing was selected, and the description then states
        // that the scope still needs manual review.
        if (!selection.isEmpty() && fields.isEmpty()) throw invalid();
        JsonNode scoring = root.get("scoring");
        keys(scoring, Set.of("numerator", "denominator", "emptyCase", "unit", "timeWindow"));
        String emptyCase = text(scoring, "emptyCase", 32);
        // The three allowed values map to "not evaluated", "score zero" and "score full" wording
        // below; anything else rejects.
        if (!Set.of("NOT_EVALUATED", "ZERO", "ONE_HUNDRED").contains(emptyCase)) throw invalid();
        String scopeText = fields.isEmpty() ? "尚未指定对象，保存前需人工核对范围" : String.join("、", fields);
        String description = "检查字段：" + scopeText
                + "。分子：" + text(scoring, "numerator", 400)
                + "。分母：" + text(scoring, "denominator", 400)
                + "。空分母处理：" + switch (emptyCase) { case "ZERO" -> "记零（须业务确认）";
            case "ONE_HUNDRED" -> "记满值（须业务确认）";
            default -> "不评估";
        }
                + "。单位：" + text(scoring, "unit", 80)
                + "。时间范围：" + text(scoring, "timeWindow", 300)
                + "。此口径为待审核定义，未计算实际质量分。";
        // The check covers the assembled text including fixed wording, so long numerator and
        // denominator texts can push it past 2000. It rejects semicolons, backticks, ${ and #{,
        // and script or SQL words.
        if (description.length() > 2000 || description.matches(
                "(?is).*(;|`|\\$\\{|#\\{|\\b(select|insert|update|delete|merge|drop|alter|truncate|call|exec(?:ute)?|javascript|python|shell|groovy)\\b).*")) throw invalid();
        String operator = text(root, "thresholdOperator", 16);
        if (!Set.of("GT", "GE", "LT", "LE", "EQ", "BETWEEN").contains(operator)) throw invalid();
        BigDecimal threshold = decimal(root, "thresholdValue", false), upper = decimal(root, "thresholdUpperValue", true);
        BigDecimal weight = decimal(root, "weight", false), target = decimal(root, "targetValue", false);
        // Weight must lie in 0..100 inclusive. BETWEEN needs an upper bound strictly above the
        // threshold, so "90".."90" rejects. Every other operator must have no upper bound, so GE
        // with upper "95" rejects.
        if ((weight.signum() < 0 || weight.compareTo(new BigDecimal("100")) > 0) || ("BETWEEN".equals(operator)
                ? upper == null || upper.compareTo(threshold) <= 0 : upper != null)) throw invalid();
        LinkedHashMap<String, Object> fieldsForDraft = new LinkedHashMap<>();
        fieldsForDraft.put("metricName", text(root, "metricName", 200));
        fieldsForDraft.put("calculationDefinition", description);
        fieldsForDraft.put("thresholdOperator", operator);
        fieldsForDraft.put("thresholdValue", threshold.toPlainString());
        // LinkedHashMap allows this null value, whereas Map.of would throw.
        fieldsForDraft.put("thresholdUpperValue", upper == null ? null : upper.toPlainString());
        fieldsForDraft.put("weight", weight.toPlainString());
        fieldsForDraft.put("targetValue", target.toPlainString());
        return new Candidate(Collections.unmodifiableMap(fieldsForDraft), List.copyOf(fields),
                text(root, "weightReason", 1000), text(root, "reviewNotes", 1500));
    }

    /**
     * Accepts only JSON strings, not JSON numbers: an optional minus, up to 14 integer digits
     * without leading zeros, and up to 4 decimals. "0.5" and "-0" pass; "012", "+1", "1e3" and 7
     * (a JSON number) reject.
     */
    private static BigDecimal decimal(JsonNode root, String name, boolean optional) {
        JsonNode value = root.get(name);
        if (value == null || value.isNull()) if (optional) return null; else throw invalid();
        if (!value.isTextual() || !value.asText().matches("-?(?:0|[1-9][0-9]{0,13})(?:\\.[0-9]{1,4})?")) throw invalid();
        try { return new BigDecimal(value.asText()); } catch (NumberFormatException invalid) { throw invalid(); }
    }
    /**
     * Unlike the issue policy, no keyword screen is applied here; fields that end up in the
     * description get the screen at the description check.
     */
    private static String text(JsonNode root, String name, int max) {
        JsonNode value = root.get(name);
        if (value == null || !value.isTextual() || value.asText().isBlank() || AiProviderPolicy.output(value.asText(), max) == null) throw invalid();
        return value.asText();
    }
    /**
     * Compares key sets, so order is ignored but any extra or missing key rejects.
     */
    private static void keys(JsonNode root, Set<String> expected) {
        if (root == null || !root.isObject() || !new HashSet<>(root.propertyNames()).equals(expected)) throw invalid();
    }
    /**
     * Blank or null values become a "not provided" placeholder, and values that
     * AiProviderPolicy.output rejects become a hidden marker, so input never fails on dimension or
     * metric text.
     */
    private static String safe(String value, int max) { return value == null || value.isBlank() ? "未提供"
            : AiProviderPolicy.output(value, max) == null ? "[已隐藏]" : value; }
    static AiProviderDomainException invalid() { return AiProviderDomainException.invalid(
            "质量口径候选必须使用选定字段、精确阈值与原权重范围，不能包含实际质量分或执行指令"); }
}
