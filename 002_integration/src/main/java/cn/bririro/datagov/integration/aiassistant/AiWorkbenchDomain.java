/*
 * Defines the immutable records passed between the workbench controller and service, plus static
 * helpers that validate input and derive new session versions. The compact constructors replace
 * null collections with empty immutable copies and fill default scenario, status and phase values,
 * so callers can read these fields without null checks. Shorter constructors chain down to the
 * full form, each adding the next default: an empty list, then a null usage. Service code is
 * expected to check a session with editable() before it builds the next version through change(),
 * which keeps the id, title, scenario, status and feedback and raises the version by one.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.WorkbenchRulesDirectory;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AiWorkbenchDomain {
    private AiWorkbenchDomain() {
    }

    record Actor(long userId, long departmentId) {
    }

    record Session(String id, String title, String name, String sql, long version, List<Turn> turns,
            SaveIntent saveIntent, CodeReference codeReference, String scenario, String status,
            Map<String, Feedback> feedback) {
        /**
         * Fills defaults only when the value is null; an empty string is kept. Map.copyOf throws
         * on null keys or values, and turns is stored as given here, unlike feedback.
         */
        Session {
            scenario = scenario == null ? "SQL" : scenario;
            status = status == null ? "ACTIVE" : status;
            feedback = feedback == null ? Map.of() : Map.copyOf(feedback);
        }

        /**
         * Short form for a new session: scenario SQL, status ACTIVE and no feedback.
         */
        Session(String id, String title, String name, String sql, long version, List<Turn> turns, SaveIntent intent,
                CodeReference reference) {
            this(id, title, name, sql, version, turns, intent, reference, "SQL", "ACTIVE", Map.of());
        }
    }

    record Summary(String id, String title, long version, String updatedAt, String scenario, String status,
            long artifactCount) {
    }

    record Settings(long version, String title, String scenario, String status) {
    }

    record Feedback(String rating, String category, String comment, long at) {
    }

    record FeedbackCommand(long version, String rating, String category, String comment) {
    }

    record Fork(long version, String id, String title) {
    }

    /**
     * objectRefs, ruleRefs and usage are left out of the JSON when empty or null; knowledgeRefs is
     * always written, even as an empty array.
     */
    record Turn(String id, String inputHash, String prompt, String state, String answer, String name, String sql,
            String code, String model, long startedAt, List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<WorkbenchObjectContexts.Reference> objectRefs,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<WorkbenchRulesDirectory.Reference> ruleRefs,
            @JsonInclude(JsonInclude.Include.NON_NULL) WorkbenchModelUsage usage) {
        /**
         * List.copyOf also rejects null elements, so a reference list that contains null makes
         * building a Turn fail.
         */
        Turn {
            knowledgeRefs = knowledgeRefs == null ? List.of() : List.copyOf(knowledgeRefs);
            objectRefs = objectRefs == null ? List.of() : List.copyOf(objectRefs);
            ruleRefs = ruleRefs == null ? List.of() : List.copyOf(ruleRefs);
        }

        Turn(String id, String inputHash, String prompt, String state, String answer, String name, String sql,
                String code, String model, long startedAt, List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
                List<WorkbenchObjectContexts.Reference> objectRefs, List<WorkbenchRulesDirectory.Reference> ruleRefs) {
            this(id, inputHash, prompt, state, answer, name, sql, code, model, startedAt, knowledgeRefs, objectRefs,
                    ruleRefs, null);
        }

        Turn(String id, String inputHash, String prompt, String state, String answer, String name, String sql,
                String code, String model, long startedAt, List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
                List<WorkbenchObjectContexts.Reference> objectRefs) {
            this(id, inputHash, prompt, state, answer, name, sql, code, model, startedAt, knowledgeRefs, objectRefs,
                    List.of());
        }

        Turn(String id, String inputHash, String prompt, String state, String answer, String name, String sql,
                String code, String model, long startedAt, List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs) {
            this(id, inputHash, prompt, state, answer, name, sql, code, model, startedAt, knowledgeRefs, List.of());
        }

        /**
         * The ten-argument form gives a turn with no references of any kind and no usage.
         */
        Turn(String id, String inputHash, String prompt, String state, String answer, String name, String sql,
                String code, String model, long startedAt) {
            this(id, inputHash, prompt, state, answer, name, sql, code, model, startedAt, List.of());
        }
    }

    record SaveIntent(String id, String name, String sql, String codeId, Long codeVersion, long expiresAt, String phase,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) String rulesBinding,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<WorkbenchRulesDirectory.Reference> ruleRefs) {
        /**
         * phase defaults to SUBMITTED, and rulesBinding is stored as given, including null.
         */
        SaveIntent {
            phase = phase == null ? "SUBMITTED" : phase;
            ruleRefs = ruleRefs == null ? List.of() : List.copyOf(ruleRefs);
        }

        SaveIntent(String id, String name, String sql, String codeId, Long codeVersion, long expiresAt, String phase,
                String rulesBinding) {
            this(id, name, sql, codeId, codeVersion, expiresAt, phase, rulesBinding, List.of());
        }

        SaveIntent(String id, String name, String sql, String codeId, Long codeVersion, long expiresAt, String phase) {
            this(id, name, sql, codeId, codeVersion, expiresAt, phase, null);
        }

        /**
         * This form also sets expiresAt to 0 and phase to SUBMITTED.
         */
        SaveIntent(String id, String name, String sql, String codeId, Long codeVersion) {
            this(id, name, sql, codeId, codeVersion, 0L, "SUBMITTED");
        }
    }

    record IntentCommand(long version, String intentId) {
    }

    record CodeReference(String intentId, String codeId, long version) {
    }

    record Create(String id, String title) {
    }

    record Draft(long version, String name, String sql) {
    }

    record Generate(String requestId, long version, String prompt,
            List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs,
            List<WorkbenchObjectContexts.Reference> objectRefs) {
        /**
         * Treats missing reference lists in the request body the same as empty ones.
         */
        Generate {
            knowledgeRefs = knowledgeRefs == null ? List.of() : List.copyOf(knowledgeRefs);
            objectRefs = objectRefs == null ? List.of() : List.copyOf(objectRefs);
        }

        Generate(String requestId, long version, String prompt,
                List<AiWorkbenchKnowledgeBridge.Reference> knowledgeRefs) {
            this(requestId, version, prompt, knowledgeRefs, List.of());
        }

        Generate(String requestId, long version, String prompt) {
            this(requestId, version, prompt, List.of());
        }
    }

    record Version(long version) {
    }

    record Link(String intentId, String codeId, long codeVersion) {
    }

    record Capability(boolean enabled, String model) {
    }

    record Candidate(String state, String answer, String name, String sql, String code, String model,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<WorkbenchRulesDirectory.Reference> ruleRefs,
            @JsonInclude(JsonInclude.Include.NON_NULL) WorkbenchModelUsage usage) {
        Candidate {
            ruleRefs = ruleRefs == null ? List.of() : List.copyOf(ruleRefs);
        }

        Candidate(String state, String answer, String name, String sql, String code, String model,
                List<WorkbenchRulesDirectory.Reference> ruleRefs) {
            this(state, answer, name, sql, code, model, ruleRefs, null);
        }

        Candidate(String state, String answer, String name, String sql, String code, String model) {
            this(state, answer, name, sql, code, model, List.of());
        }

        /**
         * Returns a copy with only usage replaced; the original candidate is left as it was.
         */
        Candidate withUsage(WorkbenchModelUsage value) {
            return new Candidate(state, answer, name, sql, code, model, ruleRefs, value);
        }

        /**
         * Builds a candidate with no answer, name, SQL or model, only a state and a code, and
         * empty rule references.
         */
        static Candidate unavailable(String state, String code) {
            return new Candidate(state, null, null, null, code, null);
        }
    }

    /**
     * Accepts only the exact canonical UUID text: the input must equal UUID.toString of its parsed
     * value. For example, "1-2-3-4-5" parses but prints as "00000001-0002-0003-0004-000000000005",
     * so it is rejected, and upper-case hex fails the same way because toString prints lower case.
     */
    static String id(String value) {
        try {
            if (value == null || !UUID.fromString(value).toString().equals(value))
                throw new IllegalArgumentException();
            return value;
        } catch (IllegalArgumentException exception) {
            throw AiProviderDomainException.invalid("工作台请求标识无效");
        }
    }

    static String text(String value, int limit, boolean empty) {
        // The && binds tighter than ||, so blankness is checked only when empty is false. text("
        // ", 10, true) passes and text("  ", 10, false) fails. Length counts UTF-16 units, and any
        // NUL character (code 0) is refused.
        if (value == null || value.length() > limit || !empty && value.isBlank() || value.indexOf(0) >= 0)
            throw AiProviderDomainException.invalid("工作台内容为空或超过长度限制");
        return value;
    }

    /**
     * Copies the turns list, so later changes to the caller's list do not reach the session. A
     * null list or a null element throws.
     */
    static Session change(Session s, String name, String sql, List<Turn> turns, SaveIntent intent, CodeReference ref) {
        return new Session(s.id(), s.title(), name, sql, s.version() + 1, List.copyOf(turns), intent, ref,
                s.scenario(), s.status(), s.feedback());
    }

    /**
     * Must pass before content is changed. An archived session, a pending save intent or a turn
     * still in PENDING state each cause a conflict.
     */
    static void editable(Session s) {
        if (!"ACTIVE".equals(s.status()))
            throw AiProviderDomainException.conflict("任务已归档，请先恢复");
        if (s.saveIntent() != null || s.turns().stream().anyMatch(t -> "PENDING".equals(t.state())))
            throw AiProviderDomainException.conflict("请先完成或停止当前请求；结果未知的代码保存须使用原请求恢复");
    }
}
