package cn.bririro.datagov.integration.api.aiassistant;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The single OpenAI-compatible model provider: its configuration, its verification, and one completion for
 * other modules. A completion answers DISABLED, NOT_RUN or FAILED with a code instead of throwing when the
 * provider is off, unsupported, keyless or fails.
 */
public interface AiProviderApi {

    ProviderView current(long actorId);

    ProviderView save(long actorId, ProviderCommand command);

    VerifyView verify(long actorId);

    SuggestionResponse complete(long actorId, CompletionRequest request);

    /**
     * A save. apiKey, when given, replaces the managed key; revokeApiKey drops it. version is the version the
     * caller read (required once a configuration exists). {@link #close()} zeroes the key.
     */
    record ProviderCommand(Boolean enabled, String providerType, String model, String endpoint,
                           Integer timeoutSeconds, char[] apiKey, Boolean revokeApiKey, Long version)
            implements Serializable, AutoCloseable {

        public boolean apiKeyProvided() { return apiKey != null && apiKey.length > 0; }

        @Override
        public void close() { if (apiKey != null) Arrays.fill(apiKey, '\0'); }
    }

    /** The current configuration: never the key, only whether one is bound and its reference's fingerprint. */
    record ProviderView(boolean enabled, boolean secretConfigured, String providerType, String model,
                        String endpoint, String secretFingerprint, int timeoutSeconds, String status, long version)
            implements Serializable {}

    record VerifyView(boolean enabled, boolean available, String code, String message) implements Serializable {}

    /** One prompt: what to do (instruction), the user's request (prompt) and the data it rests on (evidence). */
    record CompletionRequest(String requestId, String scenario, String instruction, String prompt, String evidence,
                             int maxTokens) implements Serializable {}

    /**
     * DRAFT with a title and summary for human review, or DISABLED/NOT_RUN/FAILED with a code. disclosure tells
     * whether the request left this service ("provider") or not ("none").
     */
    record SuggestionResponse(String requestId, String status, String code, String title, String summary,
                              String model, String disclosure, ModelUsage usage) implements Serializable {

        public SuggestionResponse(String requestId, String status, String code, String title, String summary,
                                  String model, String disclosure) {
            this(requestId, status, code, title, summary, model, disclosure, null);
        }
    }

    /** Token counts as the provider reported them (tokenStatus PROVIDER_REPORTED, PARTIAL, NOT_REPORTED or INVALID). */
    record ModelUsage(Long providerVersion, String requestedModel, String reportedModel, Long inputTokens,
                      Long outputTokens, Long totalTokens, String tokenStatus, Long durationMillis, Long completedAt)
            implements Serializable {}

    record QualityRuleProfileSelection(long snapshotId, List<String> columns, String contextSha256)
            implements Serializable {}

    record QualityRuleDraftRequest(String requestId, String objectFqn, QualityRuleProfileSelection profileEvidence)
            implements Serializable {}

    record QualityRuleDraftResponse(String requestId, String status, String reason, String ruleName,
                                    String ruleType, String dimension, String targetColumn, String expression,
                                    String threshold, String severity, String description, String rationale,
                                    List<String> evidenceKeys, List<String> questions, String model,
                                    String disclosure) implements Serializable {}

    record MetadataEnrichmentDraftRequest(String requestId, String kind) implements Serializable {}

    record MetadataEnrichmentDraftResponse(String requestId, String status, String reason, String kind,
                                           String displayName, String description, List<String> tags,
                                           String owner, String classification, List<String> glossaryTerms,
                                           List<String> columns, String rationale, String model,
                                           String disclosure) implements Serializable {}

    record StandardMatchDraftRequest(String requestId, String targetType) implements Serializable {}

    record StandardMatchDraftResponse(String requestId, String status, String reason, String targetType,
                                      List<String> matches, String model, String disclosure)
            implements Serializable {}

    record FailureDiagnosisDraftRequest(String requestId) implements Serializable {}

    record FailureDiagnosisDraftResponse(String requestId, String status, String reason, List<String> causes,
                                         List<String> evidence, List<String> checks, List<String> actions,
                                         String model, String disclosure) implements Serializable {}
}
