/*
 * Groups the JSON request and response records of the task-plan workbench API, which hold fields
 * and add only convenience constructors. A Plan carries its Definition plus revision, confirmation
 * and generation history, and a View pairs a plan with per-step state views and an unanswered
 * list.
 */
package cn.bririro.datagov.integration.workbenchplan;

import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.List;

public final class TaskPlanApi {
    private TaskPlanApi() {}

    /**
     * answer holds the reply; questions added by TaskPlanGenerator start with an empty string.
     */
    public record Question(String id, String fieldPath, String question, List<String> options, boolean required, String answer) {}
    /**
     * dependsOn lists step ids; TaskPlanGenerator replaces it wholesale from the model reply while
     * keeping the other fields.
     */
    public record Step(String id, String title, String draftId, long draftVersion, List<String> dependsOn, String inputSummary, String impactSummary, int budgetTokens) {}
    public record Definition(String title, String intent, List<Question> questions, List<Step> steps, int maxTokens) {}
    public record Create(String id, Definition definition) {}
    public record Edit(long version, Definition definition) {}
    public record Version(long version) {}
    /**
     * objectVersion is boxed, so it may be null; nativeVersion is left out of the JSON when null,
     * which the two-argument constructor always produces.
     */
    public record Reference(String objectId, Long objectVersion, @JsonInclude(JsonInclude.Include.NON_NULL) String nativeVersion) {
        public Reference(String objectId, long objectVersion) { this(objectId, objectVersion, null); }
    }
    public record Artifact(String draftId, String sessionId, long version, String type, String title, String requiredPermission, boolean pending, Reference reference) {}
    public record Dependency(String draftId, long draftVersion, String type, Reference reference) {}
    /**
     * The fields bind one step to a plan version and hash, a draft version and an expiry time.
     */
    public record Confirmation(String id, String planId, long planVersion, String planHash, String stepId, String draftId, long draftVersion, String type,
        String phase, Instant expiresAt, List<Dependency> dependencies) {}
    public record Claim(String confirmationId, String draftId, long draftVersion) {}
    public record Revision(long version, String hash, Definition definition, Instant at) {}
    public record Generate(long version, String requestId, String prompt) {}
    /**
     * usage is omitted from JSON when null, as it is with the nine-argument constructor.
     */
    public record Generation(String id, String inputHash, String state, String prompt, String explanation, Definition candidate, String model, String code, Instant startedAt,
        @JsonInclude(JsonInclude.Include.NON_NULL) AiProviderApi.ModelUsage usage) {
        public Generation(String id, String inputHash, String state, String prompt, String explanation, Definition candidate, String model, String code, Instant startedAt) {
            this(id, inputHash, state, prompt, explanation, candidate, model, code, startedAt, null);
        }
    }
    public record Plan(String id, String sessionId, long version, String status, String hash, Definition definition, List<Revision> revisions,
        List<Confirmation> confirmations, List<Generation> generations, Instant updatedAt) {}
    public record StepView(Step step, String state, String message, Artifact artifact) {}
    public record View(Plan plan, List<StepView> steps, List<String> unanswered) {}
    public record ApplyCandidate(long version, String requestId) {}
}
