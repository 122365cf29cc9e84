/*
 * Builds catalog-edit candidates for a selected catalog scope. It sends a JSON snapshot of the
 * directory context and the unsaved form to the configured AI provider, then validates the reply.
 * generate checks the caller and the client's context hash, calls the model, and re-reads both the
 * directory context and the provider; if either changed, it drops the result. parse is the only
 * path from the model's draft to Candidate values, and it rejects any field, key or parent outside
 * the context read before the call.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.assetcatalog.AssetCatalogAssistDirectory;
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
// 生成目录候选，但绝不创建目录或承载节点移动/合并/发布动作
class AssetCatalogAssistService {
    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;

    /**
     * contextSha256 must equal the hash the directory reports for the same selection now;
     * catalogName and description are the unsaved form fields and are sent only as a draft.
     */
    record Request(String requestId, AssetCatalogAssistDirectory.Selection selection, String contextSha256,
                     String catalogName, String description, String prompt) {}
    /**
     * parentKey is null in UPDATE mode; catalogName and description are both null in MOVE mode.
     */
    record Candidate(String parentKey, String catalogName, String description, String reason, List<String> nodeKeys) {}
    record Result(String requestId, String state, String answer, List<Candidate> candidates,
                  String code) {}

    /**
     * Both remote references use retries = 0 and check = false, so a missing provider does not
     * stop startup and a failed call is not repeated.
     */
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0)
    private AssetCatalogAssistDirectory directory;
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    AssetCatalogAssistService(AiProviderRepository providers, OpenAiCompatibleClient client, ObjectMapper json) {
        this.providers = providers;
        this.client = client;
        this.json = json;
    }

    Result generate(AiWorkbenchDomain.Actor actor, Request request) {
        // The hash must be exactly 64 lowercase hex characters before any remote call is made.
        if (request == null || request.selection() == null || request.contextSha256() == null
                || !request.contextSha256().matches("[0-9a-f]{64}")) {
            throw invalid();
        }
        AiWorkbenchDomain.id(request.requestId());
        authority(actor);
        AssetCatalogAssistDirectory.Context context = directory.current(request.selection());
        // A null context or a hash mismatch means the client previewed a different tree, so the
        // request is rejected rather than answered.
        if (context == null || !context.contextSha256().equals(request.contextSha256())) {
            throw invalid();
        }
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("mode", context.selection().mode());
        input.put("rootAllowed", context.rootAllowed());
        input.put("scope", context.scopeNote());
        input.put("collisions", context.collisions());
        input.put("nodes", context.nodes().stream().map(node -> {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("key", node.key());
            value.put("name", node.name());
            value.put("description", node.description());
            value.put("parentKey", node.parentKey());
            value.put("parentVisible", node.parentVisible());
            value.put("eligibleParent", node.eligibleParent());
            return value;
        }).toList());
        // unsavedForm是未持久化草稿，不把它当作已存在目录事实
        input.put("unsavedForm", Map.of(
                "name", AiWorkbenchDomain.text(request.catalogName(), 200, true),
                "description", AiWorkbenchDomain.text(request.description(), 1000, true)));
        input.put("request", AiWorkbenchDomain.text(request.prompt(), 2000, false));
        String content = json.writeValueAsString(input);
        // The whole serialized input is capped at 24000 characters; a null from the policy check
        // aborts before the provider is contacted.
        if (AiProviderPolicy.output(content, 24000) == null) {
            throw invalid();
        }
        AiProviderRecord provider = providers.current().orElse(null);
        // A missing or disabled provider yields a DISABLED result instead of an exception, so the
        // caller can show that state.
        if (provider == null || !provider.enabled()) {
            return empty(request, "DISABLED", "AI_DISABLED");
        }
        OpenAiCompatibleClient.BusinessCandidate result = client.completeBusinessDraft(
                actor.userId(), provider,
                "你只生成目录编辑候选，不移动、合并、发布目录。所选目录范围有限，未知祖先不能补造；"
                        + "同名是线索而非同义或业务等价。unsavedForm是用户草稿不是已存事实。"
                        + "draft严格为{candidates:[{parentKey,catalogName,description,reason,nodeKeys}]}，至多3项。"
                        + "parentKey只能选eligibleParent=true的N键或rootAllowed=true时的ROOT；UPDATE必须写null。"
                        + "CREATE/UPDATE的catalogName1至200字符，description0至1000字符；MOVE两项必须null。"
                        + "reason1至1000字；nodeKeys必须为本次真实N键、1至10个且不重复。"
                        + "不得输出对象ID、编码、权限、SQL或其他字段。每个候选须解释与所选节点的关系，不断言全目录唯一。",
                content);
        // Permission is checked again after the model call, because the call can run up to its
        // timeout and the caller's authority may change meanwhile.
        authority(actor);
        // 返回前再核对当前树和供应商，避免把已失效的预览交给前端确认
        if (!context.equals(directory.current(request.selection()))
                || !provider.equals(providers.current().orElse(null))) {
            return empty(request, "UNKNOWN", "CATALOG_CONTEXT_CHANGED");
        }
        // Without a draft, the model's state, answer and code are passed through with an empty
        // candidate list.
        if (result.draft() == null) {
            return new Result(request.requestId(), result.state(), result.answer(), List.of(), result.code());
        }
        try {
            return new Result(request.requestId(), result.state(), result.answer(),
                    parse(result.draft(), context), result.code());
        } catch (RuntimeException malformed) {
            return empty(request, "FAILED", "AI_RESPONSE_SCHEMA_INVALID");
        }
    }

    static List<Candidate> parse(JsonNode draft,
                                 AssetCatalogAssistDirectory.Context context) {
        // The draft must be an object whose only property is candidates.
        if (!draft.isObject() || !new HashSet<>(draft.propertyNames()).equals(Set.of("candidates"))) {
            throw invalid();
        }
        JsonNode rows = draft.get("candidates");
        // At most three rows are allowed; an empty array passes and yields no candidates.
        if (rows == null || !rows.isArray() || rows.size() > 3) {
            throw invalid();
        }
        List<Candidate> result = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        // nodeKeys may reference only keys of nodes in the context read before the call.
        context.nodes().forEach(node -> keys.add(node.key()));
        for (JsonNode row : rows) {
            // P32不接受额外字段，避免对象ID、权限或隐藏移动动作进入前端
            if (!row.isObject() || !new HashSet<>(row.propertyNames()).equals(
                    Set.of("parentKey", "catalogName", "description", "reason", "nodeKeys"))) {
                throw invalid();
            }
            String parent = nullable(row.get("parentKey"), 32);
            String name = nullable(row.get("catalogName"), 200);
            String description = nullable(row.get("description"), 1000);
            boolean move = "MOVE".equals(context.selection().mode());
            boolean update = "UPDATE".equals(context.selection().mode());
            // The ternary binds last. In UPDATE mode parentKey must be null. In every other mode
            // it must be non-null and be either ROOT while rootAllowed is true, or the key of a
            // context node with eligibleParent set. For example, parentKey K passes only if node K
            // is in the context and is eligible.
            if (update ? parent != null : parent == null
                    || !("ROOT".equals(parent) && context.rootAllowed()
                    || context.nodes().stream().anyMatch(node -> node.key().equals(parent)
                    && node.eligibleParent()))) {
                throw invalid();
            }
            boolean hasName = name != null && !name.isBlank();
            boolean hasDescription = description != null;
            // MOVE requires name and description both null. Other modes need a non-blank name and
            // a non-null description; an empty description string is allowed.
            boolean invalidText = move ? name != null || description != null : !hasName || !hasDescription;
            if (invalidText) {
                throw invalid();
            }
            String reason = nullable(row.get("reason"), 1000);
            if (reason == null || reason.isBlank()) {
                throw invalid();
            }
            JsonNode refs = row.get("nodeKeys");
            if (refs == null || !refs.isArray() || refs.isEmpty() || refs.size() > 10) {
                throw invalid();
            }
            LinkedHashSet<String> selected = new LinkedHashSet<>();
            for (JsonNode ref : refs) {
                // Each reference must be a string key from the context and appear only once; the
                // LinkedHashSet keeps the model's order.
                if (!ref.isTextual() || !keys.contains(ref.asText()) || !selected.add(ref.asText())) {
                    throw invalid();
                }
            }
            result.add(new Candidate(parent, name, description, reason, List.copyOf(selected)));
        }
        return List.copyOf(result);
    }

    /**
     * An absent property is rejected, while an explicit JSON null is returned as null.
     */
    private static String nullable(JsonNode node, int max) {
        if (node == null) {
            throw invalid();
        }
        if (node.isNull()) {
            return null;
        }
        // Text longer than max fails. The provider policy check runs only on non-empty text, so an
        // empty string is returned as is.
        if (!node.isTextual() || node.asText().length() > max
                || !node.asText().isEmpty() && AiProviderPolicy.output(node.asText(), max) == null) {
            throw invalid();
        }
        return node.asText();
    }

    /**
     * Any exception from the user service propagates to the caller; a false trust result becomes a
     * forbidden error.
     */
    private void authority(AiWorkbenchDomain.Actor actor) {
        String purpose = "FORM_AI_P32";
        if (!AiWorkbenchAuthorization.trusted(
                users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose),
                actor.userId(), actor.departmentId(), purpose, Instant.now())) {
            throw AiProviderDomainException.forbidden();
        }
    }

    /**
     * Builds a result with no answer and no candidates, keeping the request id for correlation.
     */
    private static Result empty(Request request, String state, String code) {
        return new Result(request.requestId(), state, null, List.of(), code);
    }
    /**
     * Every validation failure uses this one message, so the text does not show which rule failed.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("目录候选必须引用本次可见节点与可维护父节点，请重新核对");
    }
}
