/*
 * Drafts master-data model structure candidates with an AI provider and returns only candidates
 * the governance directory has validated. generate first checks the request shape and the actor's
 * authority. It loads the current model context and requires it to be in DRAFT with the same
 * SHA-256 the client sent, then serialises the facts into a payload for the provider. After the
 * model answers, authority is checked again and the context and provider are compared with fresh
 * reads. Only then is the strict parse run, followed by remote validation. A bad request or
 * missing authority throws. A disabled provider, changed evidence, an empty draft or a malformed
 * model answer returns an empty Result with a state and code.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.Attribute;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.Candidate;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.Context;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.Draft;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.ModelObject;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.Relation;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.Selection;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory.Validation;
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
class MasterModelStructureAssistService {
    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;
    /**
     * Remote directory calls may take up to 30 seconds and are not retried. With check=false, the
     * reference does not require the provider to be available at startup.
     */
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0)
    private MasterModelAssistDirectory directory;
    /**
     * The user service gets a much shorter 3-second timeout and also no retries.
     */
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    MasterModelStructureAssistService(
            AiProviderRepository providers,
            OpenAiCompatibleClient client,
            ObjectMapper json
    ) {
        this.providers = providers;
        this.client = client;
        this.json = json;
    }

    Result generate(AiWorkbenchDomain.Actor actor, Request request) {
        // contextSha256 must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected. The unsaved draft is capped at 100 objects and 200 relations.
        if (request == null || request.selection() == null || request.contextSha256() == null
                || !request.contextSha256().matches("[a-f0-9]{64}")
                || request.draft() == null || request.draft().objects() == null
                || request.draft().relations() == null
                || request.draft().objects().size() > 100 || request.draft().relations().size() > 200) {
            throw invalid();
        }
        // The return value is discarded, so this call only affects the flow if it throws for a bad
        // requestId.
        AiWorkbenchDomain.id(request.requestId());
        // Authority is checked before the remote context is fetched, so an unauthorised actor
        // triggers no directory read.
        authority(actor);
        Context context = directory.current(request.selection());
        // The client's hash must equal the hash of the current DRAFT version. An editor working on
        // a stale or published version is therefore rejected instead of getting candidates for
        // other data.
        if (context == null || !"DRAFT".equals(context.status())
                || !context.contextSha256().equals(request.contextSha256())) {
            throw invalid();
        }
        // Insertion order is kept, so the serialised payload always lists domain, objects,
        // relations, scope note, mode, unsaved structure and request in that order.
        LinkedHashMap<String, Object> facts = new LinkedHashMap<>();
        facts.put("domain", Map.of("key", "DOMAIN", "code", context.domainCode(),
                "name", context.domainName()));
        facts.put("objects", context.objects());
        facts.put("relations", context.relations());
        facts.put("scopeNote", context.scopeNote());
        facts.put("mode", request.selection().mode());
        facts.put("unsavedStructure", request.draft());
        facts.put("request", AiWorkbenchDomain.text(request.prompt(), 2000, false));
        String payload = json.writeValueAsString(facts);
        // The whole payload is checked against a 60000 limit before any provider lookup. A
        // rejection throws instead of returning an empty result.
        if (AiProviderPolicy.output(payload, 60000) == null) {
            throw invalid();
        }
        AiProviderRecord provider = providers.current().orElse(null);
        // A missing or disabled provider is a normal outcome, not an error. The caller gets an
        // empty result with state DISABLED and code AI_DISABLED.
        if (provider == null || !provider.enabled()) {
            return empty(request, "DISABLED", "AI_DISABLED");
        }
        // The instruction fixes the reply shape that parse enforces. It asks for at most 12
        // candidates, each with the same eight fields, restricted to ADD or UPDATE. It also tells
        // the model that each candidate must apply to unsavedStructure on its own.
        OpenAiCompatibleClient.BusinessCandidate generated = client.completeBusinessDraft(actor.userId(), provider,
                "仅起草主数据模型结构，不输出规则表达式、实际数据、执行命令、唯一性实测或兼容性结论。最多12候选，每项必须能独立应用到unsavedStructure，不能依赖其他候选。OBJECTS模式只提OBJECT或ATTRIBUTE，RELATIONS只提RELATION。draft严格{candidates:[{kind,operation,objectCode,object,attribute,relation,reason,evidenceKeys}]}。operation仅ADD/UPDATE，不能覆盖已有编码或重命名，编码须2至64位大写字母开头的字母数字下划线。reason非空最多1000字，evidenceKeys1至20个，只选DOMAIN、objects.key、对象key:实际属性编码、relations.key。OBJECT：objectCode/attribute/relation须null；object严格{objectCode,objectName,objectType,parentObjectCode,attributes}；UPDATE只修改名称/类型/父关系且attributes必须[]，ADD需1至200完整属性且至少一个业务键。恰好一个MASTER且父为空，CHILD只能连当前有效父、无环。ATTRIBUTE：objectCode是当前未保存对象编码，object/relation须null，attribute严格{attributeCode,attributeName,dataType,businessKey,required}；dataType只STRING/INTEGER/DECIMAL/DATE/DATETIME/BOOLEAN，两个标记必须布尔，不能取消最后业务键。对象/属性名称最多200字。RELATION：objectCode/object/attribute须null，relation严格{relationCode,relationType,sourceObjectCode,targetObjectCode,directed,effectiveFrom,effectiveTo}，端点只当前已保存objects且不同；类型HIERARCHY/REFERENCE/MANY_TO_MANY/TEMPORAL，仅MANY_TO_MANY无向；TEMPORAL需要ISO本地生效时间和可选更晚失效时间，其他类型两个时间须null。不输出warnings或多余字段。",
                payload);
        // The model context and provider must not have changed while the model was answering
        authority(actor);
        // Both comparisons use equals against fresh reads. If either the context or the provider
        // differs from what was used for the call, the answer is dropped as
        // MASTER_MODEL_EVIDENCE_CHANGED.
        if (!context.equals(directory.current(request.selection())) || !provider.equals(providers.current().orElse(null))) {
            return empty(request, "UNKNOWN", "MASTER_MODEL_EVIDENCE_CHANGED");
        }
        // If the client produced no draft, its own state and code are passed through unchanged.
        if (generated.draft() == null) {
            return empty(request, generated.state(), generated.code());
        }
        List<Candidate> parsed;
        try {
            parsed = parse(generated.draft());
        } catch (RuntimeException malformed) {
            return empty(request, "FAILED", "AI_RESPONSE_SCHEMA_INVALID");
        }
        // Validation is bound to the client's hash and unsaved draft. Whatever list the directory
        // returns is what reaches the caller.
        List<Candidate> checked = directory.validate(new Validation(request.selection(), request.contextSha256(),
                request.draft(), parsed));
        // After this remote call, authority and the provider are re-checked but the context is not
        // re-read.
        authority(actor);
        if (!provider.equals(providers.current().orElse(null))) {
            return empty(request, "UNKNOWN", "MASTER_MODEL_EVIDENCE_CHANGED");
        }
        return new Result(request.requestId(), generated.state(), checked, generated.code());
    }

    /**
     * Parsing is all-or-nothing, and the first violation throws invalid(). The top level must hold
     * exactly the candidates key, with an array of at most 12 rows. Each row must hold exactly the
     * eight listed keys. parse does not check which of object, attribute and relation is filled
     * for a given kind.
     */
    static List<Candidate> parse(JsonNode draft) {
        only(draft, "candidates");
        JsonNode rows = draft.get("candidates");
        if (!rows.isArray() || rows.size() > 12) {
            throw invalid();
        }
        ArrayList<Candidate> values = new ArrayList<>();
        for (JsonNode row : rows) {
            only(row, "kind", "operation", "objectCode", "object", "attribute", "relation", "reason", "evidenceKeys");
            String kind = text(row.get("kind"), 20);
            String operation = text(row.get("operation"), 10);
            // kind is text of at most 20 characters and operation at most 10. Each must also be
            // one of the listed literals, so for example "DELETE" is rejected.
            if (!Set.of("OBJECT", "ATTRIBUTE", "RELATION").contains(kind)
                    || !Set.of("ADD", "UPDATE").contains(operation)) {
                throw invalid();
            }
            String objectCode = nullable(row.get("objectCode"), 64);
            ModelObject object = null;
            Attribute attribute = null;
            Relation relation = null;
            // The object, attribute and relation keys are always present after only(), but each
            // may be JSON null. Only the non-null ones are parsed, each with its own exact key
            // set.
            JsonNode o = row.get("object");
            if (!o.isNull()) {
                only(o, "objectCode", "objectName", "objectType", "parentObjectCode", "attributes");
                JsonNode attrs = o.get("attributes");
                // An object's attributes array may be empty but may not exceed 200 entries.
                if (!attrs.isArray() || attrs.size() > 200) {
                    throw invalid();
                }
                ArrayList<Attribute> list = new ArrayList<>();
                for (JsonNode a : attrs) {
                    list.add(attribute(a));
                }
                object = new ModelObject(text(o.get("objectCode"), 64), text(o.get("objectName"), 200),
                        text(o.get("objectType"), 10), nullable(o.get("parentObjectCode"), 64), List.copyOf(list));
            }
            if (!row.get("attribute").isNull()) {
                attribute = attribute(row.get("attribute"));
            }
            JsonNode r = row.get("relation");
            if (!r.isNull()) {
                only(r, "relationCode", "relationType", "sourceObjectCode", "targetObjectCode", "directed",
                        "effectiveFrom", "effectiveTo");
                relation = new Relation(text(r.get("relationCode"), 64), text(r.get("relationType"), 20),
                        text(r.get("sourceObjectCode"), 64), text(r.get("targetObjectCode"), 64),
                        bool(r.get("directed")), nullable(r.get("effectiveFrom"), 40),
                        nullable(r.get("effectiveTo"), 40));
            }
            JsonNode refs = row.get("evidenceKeys");
            if (!refs.isArray() || refs.isEmpty() || refs.size() > 20) {
                throw invalid();
            }
            // Each key is text of at most 90 characters. The linked set keeps the model's order
            // and turns a repeated key into a failure, so ["DOMAIN","DOMAIN"] throws.
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            for (JsonNode ref : refs) {
                if (!keys.add(text(ref, 90))) {
                    throw invalid();
                }
            }
            // The final argument is always an empty list. The reason is text of at most 1000
            // characters.
            values.add(new Candidate(kind, operation, objectCode, object, attribute, relation,
                    text(row.get("reason"), 1000), List.copyOf(keys), List.of()));
        }
        return List.copyOf(values);
    }

    private static Attribute attribute(JsonNode a) {
        only(a, "attributeCode", "attributeName", "dataType", "businessKey", "required");
        return new Attribute(text(a.get("attributeCode"), 64), text(a.get("attributeName"), 200),
                text(a.get("dataType"), 20), bool(a.get("businessKey")), bool(a.get("required")));
    }

    /**
     * Key sets must match exactly, so a missing key or an extra one fails. For example,
     * {"candidates":[],"warnings":[]} is rejected. A non-object or absent node fails too.
     */
    private static void only(JsonNode value, String... keys) {
        if (value == null || !value.isObject()
                || !new HashSet<>(value.propertyNames()).equals(Set.of(keys))) {
            throw invalid();
        }
    }

    /**
     * The value must be a JSON string, so the number 5 is not coerced to "5". It must also pass
     * AiProviderPolicy.output with the given length limit.
     */
    private static String text(JsonNode value, int max) {
        if (value == null || !value.isTextual() || AiProviderPolicy.output(value.asText(), max) == null) {
            throw invalid();
        }
        return value.asText();
    }

    /**
     * A missing key throws, while an explicit JSON null becomes Java null. Any other value must
     * pass the same text check.
     */
    private static String nullable(JsonNode value, int max) {
        if (value == null) {
            throw invalid();
        }
        return value.isNull() ? null : text(value, max);
    }

    /**
     * Only JSON true or false is accepted, so the string "true" is rejected.
     */
    private static boolean bool(JsonNode value) {
        if (value == null || !value.isBoolean()) {
            throw invalid();
        }
        return value.asBoolean();
    }

    /**
     * The user service resolves the actor for the fixed purpose FORM_AI_P43.
     * AiWorkbenchAuthorization then checks that result against the same user, department, purpose
     * and the current time. Anything but a trusted answer throws forbidden.
     */
    private void authority(AiWorkbenchDomain.Actor actor) {
        String purpose = "FORM_AI_P43";
        if (!AiWorkbenchAuthorization.trusted(
                users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose), actor.userId(), actor.departmentId(), purpose, Instant.now()
        )) {
            throw AiProviderDomainException.forbidden();
        }
    }

    /**
     * The Result keeps the requestId but has an empty candidate list, so callers can tell outcomes
     * apart only by state and code.
     */
    private static Result empty(Request request, String state, String code) {
        return new Result(request.requestId(), state, List.of(), code);
    }

    /**
     * Every shape, size or context failure shares this single message.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("请选择当前主数据模型版本，并核对结构格式及规模；候选只回填原编辑器");
    }

    /**
     * selection, contextSha256 and draft must be non-null. prompt is passed to
     * AiWorkbenchDomain.text and may be absent.
     */
    record Request(String requestId, Selection selection, String contextSha256, Draft draft, String prompt) {}

    record Result(String requestId, String state, List<Candidate> candidates, String code) {}

}
