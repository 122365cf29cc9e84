/*
 * Builds the model input for a quality-issue draft from a checked evaluation context, and
 * validates the model's JSON reply against a fixed seven-field schema. input accepts only contexts
 * whose evidence basis is one of two registered kinds and that have at most ten owner choices.
 * parse rejects any reply whose owner key is not null or one of those same owners. Every
 * rejection, in input or parse, throws the one exception built by invalid().
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.qualityissue.QualityIssueAssistDirectory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class QualityIssueAssistPolicy {
    private QualityIssueAssistPolicy() {}

    /**
     * Reviewable draft handed back to the caller; ownerKey is null when the model chose no owner,
     * and impactSummary already carries the fixed "unverified" prefix.
     */
    record Candidate(String title, String impactSummary, String severity, String priorityReason,
                     String ownerKey, String assignmentReason, String reviewNotes) {}

    static Map<String, Object> input(QualityIssueAssistDirectory.Context context, String prompt) {
        // A null context, evidence or basis, an unknown basis, null owners or more than ten owners
        // all reject before any field is read.
        if (context == null || context.evidence() == null || context.evidence().basis() == null
                || !Set.of("REGISTERED_EVALUATION", "REGISTERED_VALIDATION").contains(context.evidence().basis())
                || context.owners() == null || context.owners().size() > 10) throw invalid();
        QualityIssueAssistDirectory.Evidence e = context.evidence();
        // Map.of rejects null values, so targetFqn, severity, reasonCode and evaluatedAt must be
        // non-null here or this throws NullPointerException; only the name goes through safe() and
        // gets a placeholder instead.
        return Map.of(
                "registeredEvaluation", Map.of("name", safe(e.name(), 200), "object", e.targetFqn(),
                        "configuredSeverity", e.severity(), "reasonCode", e.reasonCode(),
                        "evaluatedAt", e.evaluatedAt(),
                        "scopeState", "ONLY_REGISTERED_TARGET_DOWNSTREAM_UNVERIFIED"),
                "assignmentChoices", context.owners().stream()
                        .map(o -> Map.of("key", o.key(), "label", "已选择的当前部门候选" + o.key())).toList(),
                "userStatement", AiWorkbenchDomain.text(prompt, 1500, false));
    }

    static Candidate parse(JsonNode root, QualityIssueAssistDirectory.Context context) {
        if (root == null || !root.isObject() || !new HashSet<>(root.propertyNames()).equals(Set.of(
                "title", "impactSummary", "severity", "priorityReason", "ownerKey",
                "assignmentReason", "reviewNotes"))) throw invalid();
        String severity = text(root, "severity", 16);
        if (!Set.of("INFO", "LOW", "MEDIUM", "HIGH", "CRITICAL").contains(severity)) throw invalid();
        JsonNode ownerNode = root.get("ownerKey");
        // A missing or JSON-null ownerKey becomes null; a non-text value also becomes null here,
        // but the next check then rejects it.
        String owner = ownerNode == null || ownerNode.isNull() ? null : ownerNode.isTextual() ? ownerNode.asText() : null;
        // For example, with owners keyed "u1" and "u2", "u3" is rejected and null is accepted.
        if (ownerNode != null && !ownerNode.isNull() && (owner == null || context.owners().stream()
                .noneMatch(value -> value.key().equals(owner)))) throw invalid();
        // The prefix is added after validation, so only the model's own text counts against the
        // 1800 limit.
        String impact = "待核查的影响建议（不代表已验证下游影响）：" + text(root, "impactSummary", 1800);
        return new Candidate(text(root, "title", 200), impact, severity,
                text(root, "priorityReason", 1000), owner, text(root, "assignmentReason", 1000),
                text(root, "reviewNotes", 1500));
    }

    private static String text(JsonNode root, String name, int max) {
        JsonNode value = root.get(name);
        // The case-insensitive pattern rejects whole words such as DROP, URLs, jdbc:, credential
        // words, "../" and backslashes. "DROP table" fails, and so does "tokens", because
        // credential words have no word boundary. "Dropped" passes, since \bDROP\b needs a
        // boundary after the P.
        if (value == null || !value.isTextual() || value.asText().isBlank()
                || AiProviderPolicy.output(value.asText(), max) == null
                || value.asText().matches("(?is).*(\\b(SELECT|INSERT|UPDATE|DELETE|DROP|TRUNCATE|ALTER|CREATE|CALL|EXEC|SCRIPT|SHELL)\\b|https?://|jdbc:|password|secret|token|credential|\\.\\./|\\\\).*")) throw invalid();
        return value.asText();
    }

    /**
     * Substitutes a placeholder instead of throwing, so a name that AiProviderPolicy.output
     * rejects hides the value without blocking the request.
     */
    private static String safe(String value, int max) { return value == null || AiProviderPolicy.output(value, max) == null ? "[已隐藏]" : value; }
    /**
     * Returns rather than throws, so callers write "throw invalid()"; the service also reuses it
     * for request checks.
     */
    static AiProviderDomainException invalid() { return AiProviderDomainException.invalid("问题建议必须绑定已核对的检查结果和本次责任人候选，不得包含执行或状态变更"); }
}
