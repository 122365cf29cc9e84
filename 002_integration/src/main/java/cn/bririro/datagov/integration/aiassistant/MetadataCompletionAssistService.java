/*
 * Validates a completion request against the current metadata-completion context from the
 * directory service. It then builds a JSON payload of the objects with their missing fields, the
 * selected terms, the scope note and the user prompt, and sends it with fixed drafting rules to
 * the configured OpenAI-compatible provider. The returned draft is parsed into candidates that
 * must bind to a missing field of a context object and to the selected term keys. Authority is
 * checked before and after the model call. The context and provider are re-read after the call, so
 * a change during the wait yields an empty result instead of stale candidates.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.metadataquality.MetadataCompletionDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Service
class MetadataCompletionAssistService {
    private final AiProviderRepository providers; private final OpenAiCompatibleClient client; private final ObjectMapper json;
    /**
     * The directory call allows 30 seconds with no retries; check = false lets the bean start even
     * when the remote service is not yet available.
     */
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0) private MetadataCompletionDirectory directory;
    @DubboReference(check = false, timeout = 3000, retries = 0) private RemoteUserService users;
    MetadataCompletionAssistService(AiProviderRepository providers, OpenAiCompatibleClient client, ObjectMapper json) {
        this.providers = providers; this.client = client; this.json = json; }

    record Request(String requestId, MetadataCompletionDirectory.Selection selection, String contextSha256,
                   String prompt) {}

    record Candidate(String objectKey, String field, String text, List<String> termKeys, String reason,
                     List<String> evidenceKeys) {}
    record Result(String requestId, String state, List<Candidate> candidates, String code) {}

    /**
     * The caller's contextSha256 must be 64 lowercase hex characters and equal the hash of the
     * context read now; otherwise the request is rejected before any model call.
     */
    Result generate(AiWorkbenchDomain.Actor actor, Request request) {
        if (request == null || request.selection() == null || request.contextSha256() == null
                || !request.contextSha256().matches("[a-f0-9]{64}")) throw invalid();
        AiWorkbenchDomain.id(request.requestId()); authority(actor);
        MetadataCompletionDirectory.Context context = directory.current(request.selection());
        if (context == null || !request.contextSha256().equals(context.contextSha256())) throw invalid();
        Map<String, Object> facts = new LinkedHashMap<>();
        // LinkedHashMap keeps the payload key order as objects, selectedTerms, scopeNote, request;
        // Map.of throws NullPointerException if any item value is null.
        facts.put("objects", context.items().stream().map(item -> Map.of("key", item.key(),
                "kind", item.target().entityType(), "name", item.objectLabel(), "missing", item.missing(),
                "fields", item.fields())).toList());
        facts.put("selectedTerms", context.terms().stream().map(item -> Map.of("key", item.key(),
                "label", item.label())).toList());
        facts.put("scopeNote", context.scopeNote());
        facts.put("request", AiWorkbenchDomain.text(request.prompt(), 2000, false));
        String payload = json.writeValueAsString(facts);
        // A null from the policy check means the serialized facts are rejected (the limit passed
        // is 60000), and this throws before the provider is looked up.
        if (AiProviderPolicy.output(payload, 60_000) == null) throw invalid();
        AiProviderRecord provider = providers.current().orElse(null);
        // A missing or disabled provider returns DISABLED with no candidates, without contacting
        // any model.
        if (provider == null || !provider.enabled()) return empty(request, "DISABLED", "AI_DISABLED");
        OpenAiCompatibleClient.BusinessCandidate answer = client.completeBusinessDraft(actor.userId(), provider,
                "根据当前真实对象结构，仅补全 missing 中的业务名称(displayName)、业务说明(description)或术语(glossaryTerms)。完整度是属性存在性，不是内容正确性。"
                        + "最多60项，每对象每字段最多一项；不改已有值、技术结构、负责人、安全标签、状态或分数。不得生成执行或保存命令。术语只选 selectedTerms；没有合适依据就不建议。"
                        + "draft严格为{candidates:[{objectKey,field,text,termKeys,reason,evidenceKeys}]}。名称非空最多256字，说明非空最多2000字，均不得换行；文本候选termKeys必须[]；术语候选text必须null且termKeys为选定实际术语key。"
                        + "reason非空最多1000字不换行。每项evidenceKeys必须包含本对象key，术语候选还必须包含每个被选术语key，只能引用本对象和当前术语key。不得输出多余字段。",
                payload);
        // Authority is re-checked because the model call may run long enough for the actor's
        // permissions to change.
        authority(actor);
        // Discard the answer if the evidence or the provider changed while waiting for it
        if (!context.equals(directory.current(request.selection())) || !provider.equals(providers.current().orElse(null)))
            return empty(request, "UNKNOWN", "METADATA_COMPLETION_EVIDENCE_CHANGED");
        // Without a draft the provider's own state and code are passed through with an empty
        // candidate list.
        if (answer.draft() == null) return empty(request, answer.state(), answer.code());
        // Any schema violation in parse is turned into a FAILED result, so one bad candidate
        // discards the whole draft.
        try { return new Result(request.requestId(), answer.state(), parse(answer.draft(), context), answer.code()); }
        catch (RuntimeException invalid) { return empty(request, "FAILED", "AI_RESPONSE_SCHEMA_INVALID"); }
    }

    /**
     * The draft must be an object whose only key is candidates, holding at most 60 items, and each
     * item must have exactly the six candidate keys.
     */
    static List<Candidate> parse(JsonNode draft, MetadataCompletionDirectory.Context context) {
        if (draft == null || !draft.isObject() || !new HashSet<>(draft.propertyNames()).equals(Set.of("candidates")))
            throw invalid();
        JsonNode values = draft.get("candidates");
        if (values == null || !values.isArray() || values.size() > 60) throw invalid();
        Set<String> occurrence = new HashSet<>(); List<Candidate> result = new ArrayList<>();
        Set<String> selected = new HashSet<>(); context.terms().forEach(item -> selected.add(item.key()));
        for (JsonNode item : values) {
            if (!item.isObject() || !new HashSet<>(item.propertyNames()).equals(Set.of("objectKey", "field",
                    "text", "termKeys", "reason", "evidenceKeys"))) throw invalid();
            String objectKey = text(item.get("objectKey"), 20); String field = text(item.get("field"), 30);
            String reason = text(item.get("reason"), 1000);
            MetadataCompletionDirectory.Item object = context.items().stream().filter(row -> row.key().equals(objectKey)).findFirst().orElseThrow(MetadataCompletionAssistService::invalid);
            // The field must be listed as missing for that object, and each objectKey:field pair
            // may appear once; a second candidate for t1:description throws.
            if (!object.missing().contains(field) || !occurrence.add(objectKey + ":" + field)) throw invalid();
            List<String> terms = keys(item.get("termKeys"), 20), evidence = keys(item.get("evidenceKeys"), 21);
            // Evidence must cite the candidate's own object key and may otherwise cite only
            // selected term keys.
            if (!evidence.contains(objectKey) || evidence.stream().anyMatch(ref -> !ref.equals(objectKey) && !selected.contains(ref)))
                throw invalid();
            String text = null;
            // A glossary candidate must have JSON null text and at least one term, and every term
            // must be both selected and cited as evidence; text is present here because the
            // key-set check required it.
            if ("glossaryTerms".equals(field)) {
                if (!item.get("text").isNull() || terms.isEmpty() || !selected.containsAll(terms) || !evidence.containsAll(terms)) throw invalid();
            } else {
                // Only displayName (text up to 256 characters) and description (up to 2000) are
                // text fields, and they must carry no term keys.
                if (!Set.of("displayName", "description").contains(field) || !terms.isEmpty()) throw invalid();
                text = text(item.get("text"), "displayName".equals(field) ? 256 : 2000);
            }
            result.add(new Candidate(objectKey, field, text, terms, reason, evidence));
        }
        return List.copyOf(result);
    }

    /**
     * Items must be distinct non-blank strings of up to 20 characters in input order; a max of 21
     * leaves room for the object key plus 20 terms.
     */
    private static List<String> keys(JsonNode value, int max) {
        if (value == null || !value.isArray() || value.size() > max) throw invalid();
        LinkedHashSet<String> result = new LinkedHashSet<>(); for (JsonNode item : value) if (!result.add(text(item, 20))) throw invalid();
        return List.copyOf(result);
    }
    private static String text(JsonNode value, int max) {
        // Rejects non-strings, blank text, text over max, and any carriage return or line feed.
        if (value == null || !value.isTextual() || value.asText().isBlank() || value.asText().length() > max || value.asText().contains("\n") || value.asText().contains("\r")) throw invalid();
        return value.asText();
    }
    /**
     * The purpose is fixed to page P29; an exception from the user lookup propagates rather than
     * becoming forbidden.
     */
    private void authority(AiWorkbenchDomain.Actor actor) {
        String purpose = "PAGE_AI_P29";
        if (!AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose), actor.userId(), actor.departmentId(), purpose, Instant.now())) throw AiProviderDomainException.forbidden();
    }
    private static Result empty(Request request, String state, String code) {
        return new Result(request.requestId(), state, List.of(), code);
    }
    /**
     * A single shared exception serves every validation failure, so callers cannot tell which rule
     * was broken.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("补全候选必须绑定当前元数据缺项及明确选定的术语");
    }
}
