/*
 * Generates AI candidates for an engineering configuration of a given type. The request is
 * validated, authority is checked per type, and the user's configuration is normalized through the
 * catalog. For types the context bridge supports, a verified engineering context is required, and
 * the model sees the user draft marked as non-evidence beside that verified context. Other types
 * send the user's free-text context labelled unverified. After the call, authority and provider
 * are checked again. The draft is then validated by the catalog and, with a proof, by the bridge
 * against the user's draft, and the context is required once more before returning.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.engineering.EngineeringContextDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Service
@RequiredArgsConstructor
class EngineeringAssistService {
    private final AiBusinessDraftCatalog catalog;
    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;
    @Autowired private EngineeringContextBridge engineering;
    @DubboReference(check = false, timeout = 5_000, retries = 0) private RemoteUserService users;

    /**
     * The engineering context binding is optional; the four-argument constructor leaves it null.
     */
    record Request(String requestId, String prompt, Map<String, Object> configuration, String context,
                   EngineeringContextDirectory.Binding engineeringContext) {
        Request(String requestId, String prompt, Map<String, Object> configuration, String context) {
            this(requestId, prompt, configuration, context, null);
        }
    }
    record Result(String requestId, String state, String answer, Map<String, Object> candidate, String code) {}

    Result generate(AiWorkbenchDomain.Actor actor, String type, Request command) {
        if (!AiEngineeringDraftCatalog.TYPES.contains(type) || command == null)
            throw AiProviderDomainException.invalid("工程辅助请求无效");
        // Authority is checked before any text validation, so an unauthorized caller learns
        // nothing about input limits.
        check(actor, type); AiWorkbenchDomain.id(command.requestId());
        AiWorkbenchDomain.text(command.prompt(), 2000, false);
        // A null context counts as an empty string, checked against a 12000 limit.
        AiWorkbenchDomain.text(Objects.toString(command.context(), ""), 12000, true);
        // A null configuration becomes an empty map; validation runs before the provider check, so
        // a bad configuration throws even when AI is disabled.
        Map<String, Object> draft = catalog.validate(type,
                Map.of("configuration", command.configuration() == null ? Map.of() : command.configuration()), false);
        var provider = providers.current().orElse(null);
        if (provider == null || !provider.enabled())
            return new Result(command.requestId(), "DISABLED", null, Map.of(), "AI_DISABLED");
        // Only types in the bridge's own type set need a proof; the others continue with proof
        // null.
        var proof = EngineeringContextBridge.TYPES.contains(type) ? engineering.require(type, command.engineeringContext()) : null;
        String input = json.writeValueAsString(proof == null ? Map.of("request", command.prompt(), "currentDraft", draft,
                "userSuppliedContextUnverified", Objects.toString(command.context(), ""))
                : Map.of("request", command.prompt(), "userDraftNotEvidence", engineering.modelDraft(type, draft),
                "verifiedEngineeringContext", engineering.modelContext(proof)));
        // The serialized input, capped at 50000, must pass the policy check or the request fails
        // with a credentials message.
        if (AiProviderPolicy.output(input, 50_000) == null)
            throw AiProviderDomainException.invalid("请移除凭据或敏感连接信息");
        var result = client.completeBusinessDraft(actor.userId(), provider, catalog.promptSchema(type), input);
        // Authority and provider are rechecked after the model call; a changed provider yields
        // UNKNOWN with no candidate.
        check(actor, type);
        if (!provider.equals(providers.current().orElse(null)))
            return new Result(command.requestId(), "UNKNOWN", null, Map.of(),
                    "AI_CONFIGURATION_CHANGED");
        Map<String, Object> validated = Map.of();
        try {
            if (result.draft() != null) {
                // The raw draft is converted to a map and run through the catalog, then through
                // the bridge when a proof exists; any exception turns into FAILED.
                validated = catalog.validate(type,
                        json.convertValue(result.draft(), new TypeReference<Map<String, Object>>() {}), false);
                if (proof != null) validated = engineering.validate(proof, draft, validated);
            }
        } catch (RuntimeException invalid) {
            return new Result(command.requestId(), "FAILED", null, Map.of(),
                    "AI_RESPONSE_SCHEMA_INVALID");
        }
        // re-verify the engineering context after the model call
        if (proof != null) engineering.require(type, command.engineeringContext());
        // The candidate is the validated map, which stays empty when the model returned no draft.
        return new Result(command.requestId(), result.state(), result.answer(), validated, result.code());
    }

    /**
     * Builds the purpose from the type, e.g. ENGINEERING_AI_ plus the type name; any runtime
     * exception from the lookup or the trust check is treated as forbidden.
     */
    private void check(AiWorkbenchDomain.Actor actor, String type) {
        String purpose = "ENGINEERING_AI_" + type;
        try {
            if (AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose),
                    actor.userId(), actor.departmentId(), purpose, Instant.now())) return;
        } catch (RuntimeException ignored) {}
        throw AiProviderDomainException.forbidden();
    }
}
