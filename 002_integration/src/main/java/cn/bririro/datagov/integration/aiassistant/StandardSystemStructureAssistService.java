/*
 * Drafts ADD or UPDATE candidates for a standard system's category tree from a configured AI
 * provider and checks every one before returning it. `generate` validates the request and the
 * editor's unsaved draft, checks the actor and loads the current context from the directory. It
 * sends the system facts, saved categories, draft and prompt as one JSON payload. After the
 * provider answers, it repeats the actor, context and provider checks, then parses the reply
 * against the normalized draft. `normalize` and `parse` share the `CODE` pattern, `cycle` and
 * `text`; input failures throw `invalid()`, while provider, staleness and reply-schema outcomes
 * return an empty `Result` with a state and code.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.standardsystem.StandardSystemAssistDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Drafts category candidates for the structure of a standard system with the configured provider, tied to the
 * structure hash the editor last saw; each candidate is checked against that structure and the unsaved draft.
 */
@Service
class StandardSystemStructureAssistService {
    /**
     * An uppercase letter followed by 1 to 63 uppercase letters, digits or underscores, so codes
     * run 2 to 64 characters: "A1" passes, "A" and "a1" fail.
     */
    private static final String CODE = "[A-Z][A-Z0-9_]{1,63}";

    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;
    /**
     * Dubbo injects these fields, not the constructor; with check=false startup does not wait for
     * the provider, and retries=0 makes each call a single attempt.
     */
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0)
    private StandardSystemAssistDirectory directory;
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    StandardSystemStructureAssistService(AiProviderRepository providers, OpenAiCompatibleClient client,
                                         ObjectMapper json) {
        this.providers = providers;
        this.client = client;
        this.json = json;
    }

    Result generate(AiWorkbenchDomain.Actor actor, Request request) {
        if (request == null || request.selection() == null || request.contextSha256() == null
                || !request.contextSha256().matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        // The return value is unused; the call runs before any remote call.
        AiWorkbenchDomain.id(request.requestId());
        // The draft is checked before the authority and directory calls, so a malformed draft
        // fails without touching remote services.
        Map<String, DraftCategory> draft = normalize(request.draft());
        authority(actor);
        StandardSystemAssistDirectory.Context context = directory.current(request.selection());
        // The context must still be a DRAFT and carry the hash the editor last saw; any other hash
        // means the editor is stale.
        if (context == null || !"DRAFT".equals(context.status())
                || !request.contextSha256().equals(context.contextSha256())) {
            throw invalid();
        }
        // The insertion order of the keys is the order they take in the JSON payload.
        LinkedHashMap<String, Object> facts = new LinkedHashMap<>();
        facts.put("system", Map.of("key", "SYSTEM", "code", context.systemCode(), "name", context.systemName(),
                "standardType", context.standardType(), "businessDomain", context.businessDomain()));
        facts.put("categories", context.categories());
        facts.put("scopeNote", context.scopeNote());
        // The raw draft is sent, not the normalized map.
        facts.put("unsavedStructure", request.draft());
        facts.put("request", AiWorkbenchDomain.text(request.prompt(), 2000, false));
        String payload = json.writeValueAsString(facts);
        // A null answer from the policy check with a limit of 60000 rejects the request before any
        // provider call.
        if (AiProviderPolicy.output(payload, 60000) == null) {
            throw invalid();
        }
        AiProviderRecord provider = providers.current().orElse(null);
        // A missing or disabled provider is an ordinary empty result, not an error.
        if (provider == null || !provider.enabled()) {
            return empty(request, "DISABLED", "AI_DISABLED");
        }
        OpenAiCompatibleClient.BusinessCandidate generated = client.completeBusinessDraft(actor.userId(), provider,
                "仅起草标准体系的分类结构候选，不编写标准正文、编号、发布状态或适用范围，不声称已保存或发布。最多12候选，每项必须能独立应用到unsavedStructure。draft严格{candidates:[{operation,code,name,parentCode,reason,evidenceKeys}]}。operation仅ADD/UPDATE：ADD的code不能已在unsavedStructure，UPDATE只改已有分类的名称或上级，不重命名编码。code须2至64位大写字母开头的字母数字下划线；name1至200字；parentCode为null（顶层）或unsavedStructure中的其他分类编码，不能成环。reason非空最多1000字，evidenceKeys1至20个，只选SYSTEM或categories.key。不输出warnings或多余字段。",
                payload);
        // The provider call can take long, so the actor, the context and the provider are checked
        // again against the values read before the call; any difference discards the reply.
        authority(actor);
        if (!context.equals(directory.current(request.selection()))
                || !provider.equals(providers.current().orElse(null))) {
            return empty(request, "UNKNOWN", "STANDARD_SYSTEM_EVIDENCE_CHANGED");
        }
        if (generated.draft() == null) {
            return empty(request, generated.state(), generated.code());
        }
        try {
            return new Result(request.requestId(), generated.state(), parse(generated.draft(), context, draft),
                    generated.code());
        } catch (RuntimeException malformed) {
            return empty(request, "FAILED", "AI_RESPONSE_SCHEMA_INVALID");
        }
    }

    /** The editor's unsaved categories by code: at most 200, codes unique, each parent one of them. */
    static Map<String, DraftCategory> normalize(Draft draft) {
        // A null list, or one with more than 200 entries, is rejected outright.
        if (draft == null || draft.categories() == null || draft.categories().size() > 200) throw invalid();
        HashMap<String, DraftCategory> codes = new HashMap<>();
        for (DraftCategory c : draft.categories()) {
            // `put` returns the earlier entry when a code repeats, which rejects duplicates in the
            // same pass that fills the map.
            if (c == null || c.code() == null || !c.code().matches(CODE) || codes.put(c.code(), c) != null
                    || c.name() == null || AiProviderPolicy.output(c.name(), 200) == null) {
                throw invalid();
            }
        }
        // Parents are checked in a second pass, once all codes are known, so a parent listed after
        // its child still resolves.
        for (DraftCategory c : draft.categories()) {
            if (c.parentCode() != null && (!codes.containsKey(c.parentCode()) || cycle(codes, c.code(), c.parentCode()))) {
                throw invalid();
            }
        }
        return codes;
    }

    /**
     * Accepts only the schema the prompt names: any extra or missing key, unknown evidence key, operation that does
     * not fit the draft or parent that does not hold rejects the whole reply.
     */
    static List<Candidate> parse(JsonNode draft, StandardSystemAssistDirectory.Context context,
                                 Map<String, DraftCategory> current) {
        // The top level must be an object whose only key is "candidates", holding an array of at
        // most 12 rows.
        if (!draft.isObject() || !new HashSet<>(draft.propertyNames()).equals(Set.of("candidates"))
                || !draft.get("candidates").isArray() || draft.get("candidates").size() > 12) {
            throw invalid();
        }
        // Valid evidence keys are SYSTEM plus each saved category key; standard counts are looked
        // up by category code.
        HashSet<String> evidence = new HashSet<>(Set.of("SYSTEM"));
        HashMap<String, Integer> standards = new HashMap<>();
        context.categories().forEach(c -> {
            evidence.add(c.key());
            standards.put(c.code(), c.standardCount());
        });
        ArrayList<Candidate> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (JsonNode row : draft.get("candidates")) {
            if (!row.isObject() || !new HashSet<>(row.propertyNames()).equals(
                    Set.of("operation", "code", "name", "parentCode", "reason", "evidenceKeys"))) {
                throw invalid();
            }
            String operation = text(row.get("operation"), 10);
            String code = text(row.get("code"), 64);
            String name = text(row.get("name"), 200);
            // The key must be present, but a JSON null makes the candidate top level.
            String parent = row.get("parentCode").isNull() ? null : text(row.get("parentCode"), 64);
            // The equality ties the operation to the draft. ADD needs an absent code and UPDATE an
            // existing one, so ADD "A1" when "A1" is in the draft gives true == true and is
            // rejected. A parent must already be in the draft, not another candidate, and a code
            // may appear only once per reply.
            if (!Set.of("ADD", "UPDATE").contains(operation) || !code.matches(CODE) || !seen.add(code)
                    || "ADD".equals(operation) == current.containsKey(code)
                    || parent != null && (!current.containsKey(parent) || cycle(current, code, parent))) {
                throw invalid();
            }
            JsonNode keys = row.get("evidenceKeys");
            if (!keys.isArray() || keys.isEmpty() || keys.size() > 20) throw invalid();
            LinkedHashSet<String> refs = new LinkedHashSet<>();
            for (JsonNode key : keys) {
                // A repeated evidence key fails `refs.add` and rejects the reply.
                if (!evidence.contains(text(key, 30)) || !refs.add(key.asText())) throw invalid();
            }
            // A code with saved standards gets a second warning; new codes, which are absent from
            // the map, count 0.
            List<String> warnings = standards.getOrDefault(code, 0) > 0
                    ? List.of("候选只回填编辑器，保存前需人工核对", "该分类下已有标准，调整前请核对标准归属")
                    : List.of("候选只回填编辑器，保存前需人工核对");
            result.add(new Candidate(operation, code, name, parent, text(row.get("reason"), 1000), List.copyOf(refs),
                    warnings));
        }
        return List.copyOf(result);
    }

    /** Whether placing {@code code} under {@code parent} closes a loop in the draft's category tree. */
    private static boolean cycle(Map<String, DraftCategory> categories, String code, String parent) {
        HashSet<String> visited = new HashSet<>();
        // Walks up from the proposed parent. With A1 under B1, placing B1 under A1 reaches B1 on
        // the second step and returns true.
        for (String at = parent; at != null; at = categories.get(at).parentCode()) {
            // A revisited or unknown code also counts as a loop, which stops the walk on a draft
            // that already loops.
            if (at.equals(code) || !visited.add(at) || !categories.containsKey(at)) return true;
        }
        return false;
    }

    private static String text(JsonNode value, int max) {
        // Missing keys, non-text values (numbers included) and text failing the policy check with
        // the given limit are all rejected.
        if (value == null || !value.isTextual() || AiProviderPolicy.output(value.asText(), max) == null) {
            throw invalid();
        }
        return value.asText();
    }

    private void authority(AiWorkbenchDomain.Actor actor) {
        String purpose = "FORM_AI_P36";
        // The actor is resolved under the fixed purpose and judged at the current time; `generate`
        // calls this both before and after the provider call.
        if (!AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose),
                actor.userId(), actor.departmentId(), purpose, Instant.now())) {
            throw AiProviderDomainException.forbidden();
        }
    }

    private static Result empty(Request request, String state, String code) {
        // Echoes the request id with no candidates.
        return new Result(request.requestId(), state, List.of(), code);
    }

    private static AiProviderDomainException invalid() {
        // Every validation failure yields this same message.
        return AiProviderDomainException.invalid("请选择当前标准体系版本，并核对分类结构格式及规模；候选只回填原编辑器");
    }

    /**
     * A null parentCode places the category at the top level.
     */
    record DraftCategory(String code, String name, String parentCode) {}

    /** The editor's unsaved category structure. */
    record Draft(List<DraftCategory> categories) {}

    /**
     * contextSha256 must be 64 lowercase hex characters.
     */
    record Request(String requestId, StandardSystemAssistDirectory.Selection selection, String contextSha256,
                   Draft draft, String prompt) {}

    /**
     * warnings always begins with the note that candidates only fill the editor.
     */
    record Candidate(String operation, String code, String name, String parentCode, String reason,
                     List<String> evidenceKeys, List<String> warnings) {}

    /**
     * candidates is empty on every disabled, stale, failed or draft-less outcome.
     */
    record Result(String requestId, String state, List<Candidate> candidates, String code) {}
}
