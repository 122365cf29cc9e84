/*
 * Drafts AI-suggested attribute and relation candidates for a meta-model structure and checks them
 * strictly before returning them. generate validates the request and the caller's authority, loads
 * the current directory context and compares its SHA-256 with the one the client sent, normalizes
 * the user's unsaved draft, and serializes these facts into a JSON payload. The payload goes to
 * the configured provider together with fixed instructions. After the call, generate checks
 * authority again and confirms that the context and the provider record are unchanged. parse then
 * validates the reply against that context and the draft and attaches warnings to each candidate.
 * A reply that breaks the schema yields an empty FAILED result rather than an exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.metamodel.MetaModelAssistDirectory;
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
class MetaModelStructureAssistService {
    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;
    /**
     * Remote directory at version 1.0.0, with a 30 s timeout and no retries; check=false lets the
     * bean start without a provider being available.
     */
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0)
    private MetaModelAssistDirectory directory;
    /**
     * Remote user lookup, with a 3 s timeout and no retries.
     */
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    MetaModelStructureAssistService(AiProviderRepository providers, OpenAiCompatibleClient client, ObjectMapper json) {
        this.providers = providers;
        this.client = client;
        this.json = json;
    }

    /**
     * A missing request or selection, or a context hash that is not 64 lowercase hex characters,
     * throws invalid(). Outcomes on the provider side (disabled, evidence changed, no draft,
     * malformed reply) instead return an empty Result with a state and a code.
     */
    Result generate(AiWorkbenchDomain.Actor actor, Request request) {
        if (request == null || request.selection() == null || request.contextSha256() == null || !request.contextSha256().matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        AiWorkbenchDomain.id(request.requestId());
        authority(actor);
        MetaModelAssistDirectory.Context context = directory.current(request.selection());
        // The hash comparison ties the request to the exact context the client viewed. Only
        // contexts whose externalImpact is UNKNOWN are accepted.
        if (context == null || !request.contextSha256().equals(context.contextSha256()) || !"UNKNOWN".equals(context.externalImpact())) {
            throw invalid();
        }
        Draft draft = normalize(request.draft());
        // LinkedHashMap keeps the payload's key order stable. The keys inside these fact lists,
        // plus MODEL, are the only evidence keys that parse later accepts.
        LinkedHashMap<String, Object> facts = new LinkedHashMap<>();
        facts.put("model", Map.of("key", "MODEL", "code", context.selection().modelCode(), "name", context.modelName(), "entityType", context.selection().entityType(), "status", context.status()));
        facts.put("attributes", context.attributes());
        facts.put("relations", context.relations());
        facts.put("fieldTypes", context.fieldTypes());
        facts.put("selectedTargets", context.targets());
        facts.put("declaredReferences", context.references());
        facts.put("referencesTruncated", context.referencesTruncated());
        facts.put("scopeNote", context.scopeNote());
        facts.put("userUnsavedStructure", draft);
        facts.put("request", AiWorkbenchDomain.text(request.prompt(), 2000, false));
        String payload = json.writeValueAsString(facts);
        // If AiProviderPolicy.output returns null for the payload with a limit of 60000, generate
        // stops before any provider call.
        if (AiProviderPolicy.output(payload, 60000) == null) {
            throw invalid();
        }
        // A missing or disabled provider is not an error; the caller receives an empty DISABLED
        // result.
        AiProviderRecord provider = providers.current().orElse(null);
        if (provider == null || !provider.enabled()) {
            return empty(request, "DISABLED", "AI_DISABLED");
        }
        OpenAiCompatibleClient.BusinessCandidate completion = client.completeBusinessDraft(actor.userId(), provider, "仅起草元模型属性和关系候选，最多12项。原定义与本域声明引用是事实，userUnsavedStructure是用户未保存结构，不能当已生效定义。不得删除、重命名现有编码、变更默认值、自动声明兼容性、生成保存命令或外部影响结论。外部实际使用情况未知。draft严格为{candidates:[{kind,operation,code,name,propertyType,relationType,targetKey,required,multiValued,description,reason,evidenceKeys}]}。kind为ATTRIBUTE或RELATION；operation为ADD或UPDATE；UPDATE编码须已在未保存结构中，ADD不能覆盖现有编码。编码小写字母起始的英文数字且最长64；名称1..200，说明可null或最长500，reason1..1000。ATTRIBUTE的propertyType仅选真实fieldTypes.name，required/multiValued为布尔，relationType和targetKey必须null；RELATION的relationType仅ONE_TO_ONE/ONE_TO_MANY/MANY_TO_ONE/MANY_TO_MANY，targetKey必须选selectedTargets.key，propertyType和multiValued必须null。每项evidenceKeys为本次实际依据键1..20个，不得捏造。不得输出兼容性枚举、默认值、状态或多余字段。", payload);
        // Authority and evidence are checked again after the model call. If the context or the
        // provider record no longer equals the one used, the candidates would rest on stale facts,
        // so they are discarded with METAMODEL_EVIDENCE_CHANGED.
        authority(actor);
        if (!context.equals(directory.current(request.selection())) || !provider.equals(providers.current().orElse(null))) {
            return empty(request, "UNKNOWN", "METAMODEL_EVIDENCE_CHANGED");
        }
        // When the completion has no draft, its own state and code are passed through unchanged.
        if (completion.draft() == null) {
            return empty(request, completion.state(), completion.code());
        }
        // parse signals a schema breach with a RuntimeException. Catching it here turns a bad
        // reply into FAILED / AI_RESPONSE_SCHEMA_INVALID instead of an error response.
        try {
            return new Result(request.requestId(), completion.state(), parse(completion.draft(), context, draft), completion.code());
        } catch (RuntimeException malformed) {
            return empty(request, "FAILED", "AI_RESPONSE_SCHEMA_INVALID");
        }
    }

    /**
     * Validates the unsaved structure without changing it: at most 100 attributes and 100
     * relations, sortOrder between 1 and 1000, a name of up to 200 characters and a description of
     * up to 500. Codes must be unique within each list, but an attribute and a relation may share
     * a code because the set is cleared between the loops.
     */
    static Draft normalize(Draft draft) {
        if (draft == null || draft.attributes() == null || draft.relations() == null || draft.attributes().size() > 100 || draft.relations().size() > 100) {
            throw invalid();
        }
        HashSet<String> codes = new HashSet<>();
        for (DraftAttribute a : draft.attributes()) {
            // Here propertyType only has to look like an identifier (a letter followed by up to
            // 127 letters, digits, _ or -); it is not compared with the context's field types.
            if (a == null || !codes.add(member(a.code())) || a.sortOrder() < 1 || a.sortOrder() > 1000
                    || a.propertyType() == null || !a.propertyType().matches("[A-Za-z][A-Za-z0-9_-]{0,127}")) {
                throw invalid();
            }
            required(a.name(), 200);
            optional(a.description(), 500);
        }
        codes.clear();
        for (DraftRelation r : draft.relations()) {
            if (r == null || !codes.add(member(r.code())) || r.sortOrder() < 1 || r.sortOrder() > 1000
                        || r.relationType() == null || !relationTypes().contains(r.relationType()) || r.targetModelCode() == null
                        || !r.targetModelCode().matches("[A-Z][A-Z0-9_]{1,63}")) {
                throw invalid();
            }
            required(r.name(), 200);
            optional(r.description(), 500);
        }
        // The copied lists give parse a fixed snapshot of the draft.
        return new Draft(List.copyOf(draft.attributes()), List.copyOf(draft.relations()));
    }

    /**
     * Accepts only an object whose sole property is candidates, holding an array of at most 12
     * rows. Each row must have exactly the twelve expected properties. Evidence keys must be MODEL
     * or the key of a context attribute, relation, field type, target or reference. The result
     * keeps the reply's order and is immutable.
     */
    static List<Candidate> parse(JsonNode draft, MetaModelAssistDirectory.Context context, Draft current) {
        if (draft == null || !draft.isObject() || !new HashSet<>(draft.propertyNames()).equals(Set.of("candidates"))
                || draft.get("candidates") == null || !draft.get("candidates").isArray() || draft.get("candidates").size() > 12) {
            throw invalid();
        }
        HashSet<String> facts = new HashSet<>();
        facts.add("MODEL");
        context.attributes().forEach(a -> facts.add(a.key()));
        context.relations().forEach(r -> facts.add(r.key()));
        context.fieldTypes().forEach(t -> facts.add(t.key()));
        context.targets().forEach(t -> facts.add(t.key()));
        context.references().forEach(r -> facts.add(r.key()));
        ArrayList<Candidate> result = new ArrayList<>();
        // seen rejects duplicates by kind and code. ATTRIBUTE:status and RELATION:status may both
        // appear, but a second ATTRIBUTE:status row fails.
        HashSet<String> seen = new HashSet<>();
        // ADD counts are checked after the loop against the cap of 100. For example, 98 current
        // attributes plus 3 added gives 101, and the whole reply is rejected.
        int addAttributes = 0;
        int addRelations = 0;
        for (JsonNode row : draft.get("candidates")) {
            if (!row.isObject() || !new HashSet<>(row.propertyNames()).equals(Set.of(
                    "kind", "operation", "code", "name", "propertyType", "relationType", "targetKey",
                    "required", "multiValued", "description", "reason", "evidenceKeys"))) {
                throw invalid();
            }
            String kind = text(row.get("kind"), 20);
            String operation = text(row.get("operation"), 10);
            // The code must pass both the 64-character text limit and member's pattern.
            String code = member(text(row.get("code"), 64));
            String name = text(row.get("name"), 200);
            String reason = text(row.get("reason"), 1000);
            String description = nullable(row.get("description"), 500);
            if (!Set.of("ATTRIBUTE", "RELATION").contains(kind) || !Set.of("ADD", "UPDATE").contains(operation)
                    || !seen.add(kind + ":" + code) || !row.get("required").isBoolean()) {
                throw invalid();
            }
            boolean required = row.get("required").asBoolean();
            List<String> refs = references(row.get("evidenceKeys"), facts);
            ArrayList<String> warnings = new ArrayList<>();
            // Every candidate carries the warning that external impact is unknown. A second
            // warning depends on whether the references were truncated or are merely present.
            warnings.add("外部实际使用与兼容性影响未知，需人工核验后选择兼容性。");
            if (context.referencesTruncated()) {
                warnings.add("本域声明引用超过100项，当前只展示前100项，不代表全部影响。");
            } else if (!context.references().isEmpty()) {
                warnings.add("存在本域声明引用，请核对关联模型后保存。");
            }
            String propertyType = null;
            String relationType = null;
            String targetCode = null;
            Boolean multiValued = null;
            if ("ATTRIBUTE".equals(kind)) {
                propertyType = text(row.get("propertyType"), 128);
                String selectedType = propertyType;
                // propertyType must equal the name of a real field type in the context.
                // relationType and targetKey must be JSON null, and multiValued must be a boolean.
                if (context.fieldTypes().stream().noneMatch(t -> t.name().equals(selectedType))
                        || !row.get("relationType").isNull() || !row.get("targetKey").isNull() || !row.get("multiValued").isBoolean()) {
                    throw invalid();
                }
                multiValued = row.get("multiValued").asBoolean();
                DraftAttribute old = current.attributes().stream().filter(a -> a.code().equals(code)).findFirst().orElse(null);
                requireOperation(operation, old != null);
                if (old == null) {
                    addAttributes++;
                    if (required) warnings.add("新增必填属性，需要核实现有实例的补值方式。");
                } else {
                    // Update warnings compare the reply with the unsaved draft, not with the saved
                    // definition.
                    if (!old.propertyType().equals(propertyType)) warnings.add("属性类型变化，需要验证现有取值的转换能力。");
                    if (old.required() != required) warnings.add("必填约束变化，需要核实现有实例。");
                    if (old.multiValued() != multiValued) warnings.add("单值与多值结构变化，需要核实现有消费者。");
                }
            } else {
                // For relations, propertyType and multiValued must be JSON null.
                if (!row.get("propertyType").isNull() || !row.get("multiValued").isNull()) throw invalid();
                relationType = text(row.get("relationType"), 20);
                if (!relationTypes().contains(relationType)) throw invalid();
                String targetKey = text(row.get("targetKey"), 30);
                // targetKey must match a selected target that is not ARCHIVED. The candidate
                // stores that target's code rather than the key, so it compares directly with
                // DraftRelation.targetModelCode.
                MetaModelAssistDirectory.Target target = context.targets().stream()
                        .filter(t -> t.key().equals(targetKey) && !"ARCHIVED".equals(t.status()))
                        .findFirst().orElseThrow(MetaModelStructureAssistService::invalid);
                targetCode = target.code();
                DraftRelation old = current.relations().stream().filter(r -> r.code().equals(code)).findFirst().orElse(null);
                requireOperation(operation, old != null);
                if (old == null) addRelations++;
                else if (!old.relationType().equals(relationType) || !old.targetModelCode().equals(targetCode) || old.required() != required) {
                    warnings.add("关系目标、基数或必填约束变化，需要核实现有关联。");
                }
            }
            result.add(new Candidate(kind, operation, code, name, propertyType, relationType, targetCode, required, multiValued, description, reason, refs, List.copyOf(warnings)));
        }
        if (current.attributes().size() + addAttributes > 100 || current.relations().size() + addRelations > 100) {
            throw invalid();
        }
        return List.copyOf(result);
    }

    /**
     * The comparison is true in exactly the two mismatches: ADD on an existing code, or UPDATE on
     * a missing code.
     */
    private static void requireOperation(String operation, boolean exists) {
        if (("ADD".equals(operation)) == exists) throw invalid();
    }

    private static Set<String> relationTypes() {
        return Set.of("ONE_TO_ONE", "ONE_TO_MANY", "MANY_TO_ONE", "MANY_TO_MANY");
    }

    /**
     * Requires 1 to 20 string keys, each at most 30 characters, known in facts and not repeated.
     * LinkedHashSet keeps the reply's order.
     */
    private static List<String> references(JsonNode node, Set<String> facts) {
        if (node == null || !node.isArray() || node.isEmpty() || node.size() > 20) throw invalid();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (JsonNode ref : node) {
            String key = text(ref, 30);
            if (!facts.contains(key) || !values.add(key)) throw invalid();
        }
        return List.copyOf(values);
    }

    private static String member(String value) {
        // For example, orderDate passes, while OrderDate and order_date fail.
        if (value == null || !value.matches("[a-z][A-Za-z0-9]{0,63}")) throw invalid();
        return value;
    }

    /**
     * A null from AiProviderPolicy.output counts as invalid. The original value is returned, not
     * the policy's output.
     */
    private static String required(String value, int max) {
        if (AiProviderPolicy.output(value, max) == null) throw invalid();
        return value;
    }

    /**
     * null is allowed; only the length is bounded.
     */
    private static String optional(String value, int max) {
        if (value != null && value.length() > max) throw invalid();
        return value;
    }

    /**
     * Rejects missing, null and non-string nodes, then applies the required check.
     */
    private static String text(JsonNode node, int max) {
        if (node == null || !node.isTextual()) throw invalid();
        return required(node.asText(), max);
    }

    /**
     * The property must be present. JSON null maps to null; anything else must be a string within
     * the optional limit.
     */
    private static String nullable(JsonNode node, int max) {
        if (node == null) throw invalid();
        if (node.isNull()) return null;
        if (!node.isTextual()) throw invalid();
        return optional(node.asText(), max);
    }

    /**
     * Resolves the actor through the remote user service with purpose PAGE_AI_P26. It throws
     * forbidden unless AiWorkbenchAuthorization.trusted accepts the result at the current instant.
     */
    private void authority(AiWorkbenchDomain.Actor actor) {
        String purpose = "PAGE_AI_P26";
        if (!AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose),
                actor.userId(), actor.departmentId(), purpose, Instant.now())) throw AiProviderDomainException.forbidden();
    }

    /**
     * Keeps the requestId so the caller can match even an empty outcome to its request.
     */
    private static Result empty(Request request, String state, String code) {
        return new Result(request.requestId(), state, List.of(), code);
    }

    /**
     * Every rule breach in this class raises this same exception and message, so the message does
     * not reveal which rule failed.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("元模型候选须使用当前定义、实际字段类型和所选关系目标，请先补齐未保存结构");
    }

    record DraftAttribute(String code, String name, String propertyType, boolean required, boolean multiValued, String description, int sortOrder) {}
    record DraftRelation(
            String code, String name, String relationType, String targetModelCode, boolean required,
            String description, int sortOrder
    ) {}

    record Draft(List<DraftAttribute> attributes, List<DraftRelation> relations) {}

    record Request(
            String requestId, MetaModelAssistDirectory.Selection selection, String contextSha256,
            Draft draft, String prompt
    ) {}

    /**
     * multiValued is a Boolean so that relation candidates can carry null. targetModelCode holds
     * the resolved target code.
     */
    record Candidate(
            String kind, String operation, String code, String name, String propertyType,
            String relationType, String targetModelCode, boolean required, Boolean multiValued,
            String description, String reason, List<String> evidenceKeys, List<String> warnings
    ) {}

    record Result(String requestId, String state, List<Candidate> candidates, String code) {}
}
