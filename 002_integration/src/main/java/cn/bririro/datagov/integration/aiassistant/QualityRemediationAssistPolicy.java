/*
 * Turns a remediation context plus the user's unsaved form into the map sent to the model, and
 * checks the model's JSON draft before turning it into a Candidate. The input step hides stored
 * fields that fail the text check, but rejects unsafe text from the user's form outright. Parsing
 * requires exact key sets at every level, limits how many steps and cases there are, and rebuilds
 * numbered summaries so that combined lengths can be bounded. Every rejection throws the same
 * exception from invalid().
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.qualityremediation.QualityRemediationAssistDirectory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class QualityRemediationAssistPolicy {

    private QualityRemediationAssistPolicy() {
    }

    static Map<String, Object> input(QualityRemediationAssistDirectory.Context context,
            QualityRemediationAssistDirectory.TextDraft draft, String prompt) {
        // The prompt is not null-checked here; it is passed to AiWorkbenchDomain.text with a 1500
        // limit.
        if (context == null || context.issue() == null || context.root() == null
                || context.binding() == null || draft == null) {
            throw invalid();
        }
        // Stored problem and conclusion fields go through safe, so a blocked value becomes the
        // hidden marker and the call still goes on. Unsaved-form fields go through draftText,
        // which throws instead.
        return Map.of(
                "registeredProblem", Map.of(
                        "title", safe(context.issue().title(), 500),
                        "target", safe(context.issue().targetFqn(), 1000),
                        "severity", safe(context.issue().severity(), 32)),
                "humanConfirmedConclusion", Map.of(
                        "category", safe(context.root().category(), 100),
                        "conclusion", safe(context.root().conclusion(), 2000),
                        "reason", safe(context.root().reason(), 2000)),
                "currentUnsavedForm", Map.of(
                        "cause", draftText(draft.cause(), 1000),
                        "measure", draftText(draft.measure(), 1000),
                        "verificationMethod", draftText(draft.verificationMethod(), 500)),
                "userStatement", AiWorkbenchDomain.text(prompt, 1500, false),
                "evidenceBoundary", "REGISTERED_HUMAN_CONFIRMATION_NO_REPAIR_OR_RETEST_EXECUTED");
    }

    static Candidate parse(JsonNode value) {
        keys(value, Set.of("cause", "steps", "verificationCases", "reviewNotes"));
        JsonNode steps = value.get("steps");
        JsonNode cases = value.get("verificationCases");
        // Both arrays are required: steps must hold 1 to 20 entries and verificationCases 1 to 8.
        if (steps == null || !steps.isArray() || steps.size() < 1 || steps.size() > 20
                || cases == null || !cases.isArray() || cases.size() < 1 || cases.size() > 8) {
            throw invalid();
        }
        List<Step> resultSteps = new ArrayList<>();
        List<Verification> resultCases = new ArrayList<>();
        // These builders are used only for the combined-length check below, and mirror the
        // numbered text a form field would hold.
        StringBuilder measure = new StringBuilder();
        StringBuilder verification = new StringBuilder();
        int index = 0;
        for (JsonNode step : steps) {
            keys(step, Set.of("title", "instruction"));
            Step next = new Step(text(step, "title", 80), text(step, "instruction", 800));
            resultSteps.add(next);
            // index is increased before it is appended, so numbering starts at 1 and newlines fall
            // only between entries. For example, steps A/x and B/y give "1. A：x\n2. B：y".
            if (index++ > 0) {
                measure.append('\n');
            }
            measure.append(index).append(". ").append(next.title()).append("：")
                    .append(next.instruction());
        }
        index = 0;
        for (JsonNode check : cases) {
            keys(check, Set.of("check", "expected"));
            Verification next = new Verification(text(check, "check", 200),
                    text(check, "expected", 200));
            resultCases.add(next);
            if (index++ > 0) {
                verification.append('\n');
            }
            verification.append(index).append(". 核对：").append(next.check())
                    .append("；预期：").append(next.expected());
        }
        // Each entry can be within its own limit while the joined text still exceeds 1000 or 500
        // characters, so the whole draft is rejected.
        if (measure.length() > 1000 || verification.length() > 500) {
            throw invalid();
        }
        // cause and reviewNotes are read last, so an invalid array fails the parse before these
        // are checked. Both are required and must not be blank.
        return new Candidate(text(value, "cause", 1000), List.copyOf(resultSteps),
                List.copyOf(resultCases), text(value, "reviewNotes", 1500));
    }

    private static void keys(JsonNode value, Set<String> expected) {
        // The keys must match the expected set exactly, so a missing key and an extra one both
        // fail.
        if (value == null || !value.isObject() || !new HashSet<>(value.propertyNames()).equals(expected)) {
            throw invalid();
        }
    }

    private static String text(JsonNode value, String key, int max) {
        JsonNode node = value.get(key);
        if (node == null || !node.isTextual() || node.asText().isBlank()) {
            throw invalid();
        }
        // The value is trimmed before the length check and returned trimmed.
        String text = node.asText().trim();
        if (!allowed(text, max)) {
            throw invalid();
        }
        return text;
    }

    private static boolean allowed(String value, int max) {
        // AiProviderPolicy.output must return non-null for the limit. The regex is
        // case-insensitive and spans lines. It rejects whole-word SQL or shell keywords, http(s)
        // links, "jdbc:", the substrings password/secret/token/credential, "../" and any
        // backslash.
        return value != null && AiProviderPolicy.output(value, max) != null
                && !value.matches("(?is).*(\\b(SELECT|INSERT|UPDATE|DELETE|DROP|TRUNCATE|ALTER|"
                        + "CREATE|CALL|EXEC|SCRIPT|SHELL)\\b|https?://|jdbc:|password|secret|"
                        + "token|credential|\\.\\./|\\\\).*");
    }

    private static String safe(String value, int max) {
        // Null or blank gives "". Allowed text is returned untrimmed, and anything else becomes
        // the hidden marker.
        return value == null || value.isBlank() ? ""
                : allowed(value, max) ? value : "[已隐藏]";
    }

    private static String draftText(String value, int max) {
        // Empty form fields are accepted as "", so the user may leave parts of the form unfilled.
        if (value == null || value.isBlank()) {
            return "";
        }
        if (!allowed(value, max)) {
            throw invalid();
        }
        return value;
    }

    /**
     * A single message covers every failed check, so the caller cannot tell which rule was broken.
     */
    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("整改建议只允许原表单原因、步骤与验证用例，不能包含执行、分派或状态变更");
    }

    record Step(String title, String instruction) {
    }

    record Verification(String check, String expected) {
    }

    record Candidate(String cause, List<Step> steps,
            List<Verification> verificationCases, String reviewNotes) {
    }
}
