/*
 * Drafts review notes for up to six fixed compliance fields of a selected asset scope using the
 * configured AI provider. generate checks the request shape and the PAGE_AI_P35 purpose. It loads
 * the current context from the remote directory and requires its hash to equal the client's. It
 * then builds a fact payload from that context plus the user's unsaved field text and calls the
 * provider. After the call it rechecks permission and re-reads context and provider, discarding
 * the draft if either changed. Otherwise parse checks the draft strictly against the allowed
 * fields and the evidence keys of that context.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.assetcompliance.ComplianceAssistDirectory;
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
class ComplianceAssistService {

    /**
     * The same six keys limit both the request's content map and the candidate fields, so six
     * distinct candidates is the most parse can accept.
     */
    static final Set<String> FIELDS = Set.of("sourceLegality", "rightsChain", "personalInformation",
        "sensitiveInformation", "tradeSecrets", "deliveryRestrictions");

    record Request(String requestId, ComplianceAssistDirectory.Selection selection, String contextSha256,
                   Map<String, String> content, String prompt) {
    }

    record Candidate(String field, String text, String reason, List<String> evidenceKeys,
                     List<String> questions) {
    }

    record Result(String requestId, String state, String answer, List<Candidate> candidates, String code) {
    }

    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0)
    private ComplianceAssistDirectory directory;
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    ComplianceAssistService(AiProviderRepository providers, OpenAiCompatibleClient client, ObjectMapper json) {
        this.providers = providers;
        this.client = client;
        this.json = json;
    }

    Result generate(AiWorkbenchDomain.Actor actor, Request request) {
        // Content keys must be a subset of FIELDS, so an empty map passes; the context hash must
        // be 64 lowercase hex characters.
        if (request == null || request.selection() == null || request.contextSha256() == null
            || !request.contextSha256().matches("[a-f0-9]{64}") || request.content() == null
            || !FIELDS.containsAll(request.content().keySet())) throw invalid();
        AiWorkbenchDomain.id(request.requestId());
        authority(actor);
        // Exceptions from this remote call are not caught here and propagate to the caller.
        var context = directory.current(request.selection());
        if (context == null || !context.contextSha256().equals(request.contextSha256())) throw invalid();
        var content = new LinkedHashMap<String, String>();
        // Sorting by key keeps the serialized payload order stable. Each value passes
        // AiWorkbenchDomain.text with a 4000 limit.
        request.content().entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEach(e -> content.put(e.getKey(), AiWorkbenchDomain.text(e.getValue(), 4000, true)));
        var facts = new LinkedHashMap<String, Object>();
        // Map.of rejects null values, so a null label, purpose, count or state fails here.
        facts.put("scope", Map.of("key", "SCOPE", "objectLabel", context.objectLabel(), "purpose",
            context.purposeLabel(), "fieldCount", context.fieldCount(), "requestedExpiresAt",
            context.selection().scope().requestedExpiresAt().toString(), "state", context.ownerState()));
        facts.put("materials", context.materials());
        facts.put("authorizations", context.authorizations());
        facts.put("gaps", context.gaps());
        facts.put("scopeNote", context.scopeNote());
        facts.put("userSelectedUnsavedContent", content);
        facts.put("request", AiWorkbenchDomain.text(request.prompt(), 2000, false));
        String payload = json.writeValueAsString(facts);
        // The whole payload is capped at 24000 before the provider is looked up.
        if (AiProviderPolicy.output(payload, 24000) == null) throw invalid();
        AiProviderRecord provider = providers.current().orElse(null);
        // A missing or disabled provider returns DISABLED with an empty candidate list and no
        // model call.
        if (provider == null || !provider.enabled())
            return empty(request, "DISABLED", "AI_DISABLED");
        // The instruction limits the model to drafting, requires every candidate to cite SCOPE/A/M
        // keys from this request, and fixes the draft schema and limits.
        var result = client.completeBusinessDraft(actor.userId(), provider,
            "你只起草待人工复核的审查说明，不审批准入，不下合规、认证或合法性已成立的结论。"
                + "输入只有当前材料目录、版本、授权状态，未包含材料正文、数据值或分类证明；可访问材料不等于已取得用途授权。"
                + "用户选中的已有说明是未保存草稿，不是已验证事实。每项必须引用本次SCOPE/A/M依据，明确未知和待核条款，"
                + "不补造授权主体、条款、分类、材料或法律引文。draft严格为{candidates:[{field,text,reason,evidenceKeys,questions}]}，"
                + "最多6项，field只取sourceLegality/rightsChain/personalInformation/sensitiveInformation/tradeSecrets/deliveryRestrictions"
                + "且不重复。text1至4000字，reason1至1000字，evidenceKeys为本次真实键1至20个且不重复，"
                + "questions为1至5个待人工核实问题，每项1至500字。不得输出审查状态、审批决定、保存命令、对象ID或其他字段。",
            payload);
        authority(actor);
        // Context and provider are compared by record equality. Any difference returns UNKNOWN
        // with no candidates, even when a draft came back.
        if (!context.equals(directory.current(request.selection()))
            || !provider.equals(providers.current().orElse(null)))
            return empty(request, "UNKNOWN", "COMPLIANCE_EVIDENCE_CHANGED");
        if (result.draft() == null) return empty(request, result.state(), result.code());
        try {
            // The answer is a fixed notice string, and only the candidates come from the model.
            return new Result(request.requestId(), result.state(),
                "已生成待复核说明，请逐项核对材料后采纳。", parse(result.draft(), context), result.code());
        } catch (RuntimeException malformed) {
            return empty(request, "FAILED", "AI_RESPONSE_SCHEMA_INVALID");
        }
    }

    /**
     * The draft must be an object whose only property is candidates, an array of at most six rows,
     * where zero rows is accepted. Valid evidence keys are SCOPE plus the material and
     * authorization keys; gap keys are not included.
     */
    static List<Candidate> parse(JsonNode draft, ComplianceAssistDirectory.Context context) {
        if (draft == null || !draft.isObject() || !new HashSet<>(draft.propertyNames()).equals(Set.of("candidates")))
            throw invalid();
        JsonNode rows = draft.get("candidates");
        if (rows == null || !rows.isArray() || rows.size() > 6) throw invalid();
        var keys = new HashSet<String>();
        keys.add("SCOPE");
        context.materials().forEach(m -> keys.add(m.key()));
        context.authorizations().forEach(a -> keys.add(a.key()));
        var fields = new HashSet<String>();
        var result = new ArrayList<Candidate>();
        for (JsonNode row : rows) {
            if (!row.isObject() || !new HashSet<>(row.propertyNames()).equals(Set.of("field", "text", "reason",
                "evidenceKeys", "questions"))) throw invalid();
            String field = text(row.get("field"), 40);
            // Rejects fields outside FIELDS and a field repeated in a second row.
            if (!FIELDS.contains(field) || !fields.add(field)) throw invalid();
            // Each row cites 1–20 distinct keys of at most 32 characters, all taken from this
            // context.
            var refs = strings(row.get("evidenceKeys"), 20, 32);
            if (!keys.containsAll(refs)) throw invalid();
            result.add(new Candidate(field, text(row.get("text"), 4000), text(row.get("reason"), 1000),
                refs, strings(row.get("questions"), 5, 500)));
        }
        return List.copyOf(result);
    }

    /**
     * Requires a non-empty array of at most count items. The LinkedHashSet keeps order and catches
     * repeats, e.g. ["A1","A1"] throws.
     */
    private static List<String> strings(JsonNode node, int count, int length) {
        if (node == null || !node.isArray() || node.isEmpty() || node.size() > count) throw invalid();
        var result = new LinkedHashSet<String>();
        for (JsonNode item : node)
            if (!result.add(text(item, length))) throw invalid();
        return List.copyOf(result);
    }

    /**
     * The node must be textual and pass the policy check at the given length. The returned value
     * is the node's own text, not the policy's result.
     */
    private static String text(JsonNode node, int length) {
        if (node == null || !node.isTextual() || AiProviderPolicy.output(node.asText(), length) == null)
            throw invalid();
        return node.asText();
    }

    /**
     * Unlike a catch-all guard, remote exceptions here propagate as they are; only an untrusted
     * result becomes forbidden.
     */
    private void authority(AiWorkbenchDomain.Actor actor) {
        String purpose = "PAGE_AI_P35";
        if (!AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose),
            actor.userId(), actor.departmentId(), purpose, Instant.now())) throw AiProviderDomainException.forbidden();
    }

    private static Result empty(Request request, String state, String code) {
        return new Result(request.requestId(), state, null, List.of(), code);
    }

    /**
     * Builds the exception without throwing it, so each caller writes throw.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("请选择当前审查范围及可访问材料，候选须引用本次依据并保留待核事项");
    }
}
