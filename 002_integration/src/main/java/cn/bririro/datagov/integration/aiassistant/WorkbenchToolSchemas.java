/*
 * Builds the catalog of canonical workbench tools that an AI assistant can fill in, each with a
 * risk level and a flat list of form fields keyed by dotted paths. tools() first confirms the
 * login user and department, then asks the remote user service to re-check three knowledge
 * purposes, and returns definitions() if any check passes. definitions() starts from each catalog
 * tool's declared fields and expands JSON schemas from the engineering, business, governance and
 * BI catalogs through walk(). It also adds fixed fields for model types and appends a SQL draft
 * tool. Fields sit in a per-tool LinkedHashMap keyed by path, so a later entry with the same path
 * replaces an earlier one.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.integration.api.aiassistant.WorkbenchToolDirectory;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * 规范工具构形目录。
 *
 * <p>为每个已注册的规范工具生成结构化表单字段及其风险等级。</p>
 */
@DubboService(interfaceClass = WorkbenchToolDirectory.class, version = "1.0.0", timeout = 5000, retries = 0)
@Service
@RequiredArgsConstructor
public class WorkbenchToolSchemas implements WorkbenchToolDirectory {
    /**
     * Supplies the base tools and their declared fields; json is handed to each catalog's schema
     * builder.
     */
    private final AiBusinessDraftCatalog catalog;
    private final ObjectMapper json;
    /**
     * check = false lets this bean start even when no provider is available yet; the remote calls
     * happen only inside tools().
     */
    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    @Override
    public List<Tool> tools() {
        // Both ids come from the current login session, and either being null rejects the call
        // before any remote check.
        Long id = LoginHelper.getUserId();
        Long department = LoginHelper.getDeptId();
        if (id == null || department == null) {
            throw AiProviderDomainException.forbidden();
        }
        // 任一知识权限目的的主体回核通过且在有效时间窗内，即允许读取工具目录。
        var allowed = false;

        // The loop does not stop at the first success, so all three purposes are queried on every
        // call. A decision counts only if it echoes the same user, department and purpose, and if
        // checkedAt lies between 60 s before now and 5 s after. With now at 12:00:00, 11:59:30
        // passes, while 11:58:59 and 12:00:06 fail.
        for (String purpose : java.util.List.of("KNOWLEDGE_VIEW", "KNOWLEDGE_EDIT", "KNOWLEDGE_PUBLISH")) {
            try {
                RemoteUserService.AssetActorDecision decision = users.resolveAssetActor(id, department, purpose);
                Instant now = Instant.now();
                if (decision != null
                        && decision.allowed()
                        && decision.userId() == id
                        && decision.deptId() == department
                        && purpose.equals(decision.purpose())
                        && decision.checkedAt() != null
                        && !decision.checkedAt().isBefore(now.minusSeconds(60))
                        && !decision.checkedAt().isAfter(now.plusSeconds(5))) {
                    allowed = true;
                }
            } catch (RuntimeException ignored) {
                // 回核失败视为该目的未获授权。
            }
        }
        if (!allowed) {
            throw AiProviderDomainException.forbidden();
        }
        // The list is rebuilt from the catalogs on every call rather than cached.
        return definitions();
    }

    /**
     * Does a linear search over a freshly built list; an unknown type, including the SQL tool's
     * absence in a catalog, is handled only by the explicit CODE_SQL entry, and any other miss
     * throws an invalid-request error.
     */
    Tool require(String type) {
        return definitions().stream()
                .filter(tool -> tool.type().equals(type))
                .findFirst()
                .orElseThrow(() -> AiProviderDomainException.invalid("未注册的规范工具"));
    }

    List<Tool> definitions() {
            var result = new ArrayList<Tool>();
        for (var source : catalog.tools()) {
                // Insertion order gives the form order; putting a path that already exists keeps
                // its original position but swaps in the new field.
                var fields = new LinkedHashMap<String, Field>();
            for (var f : source.fields()) {
                // Declared kinds other than NUMBER, SELECT, OBJECT and ARRAY are all reported as
                // STRING.
                String kind = switch (f.kind()) {
                    case "NUMBER" -> "NUMBER";
                    case "SELECT", "OBJECT", "ARRAY" -> f.kind();
                    default -> "STRING";
                };
                add(fields, f.name(), f.label(), kind, f.options());
            }
            // A type listed in several catalogs is walked once per catalog; engineering and
            // business both root at "configuration", so the later walk overwrites the root label
            // while nested paths merge.
            if (AiEngineeringDraftCatalog.TYPES.contains(source.type())) {
                walk(fields, "configuration", "工程配置",
                        AiEngineeringDraftCatalog.schema(json, source.type()), 0);
                }
            if (AiBusinessActionCatalog.TYPES.contains(source.type())) {
                walk(fields, "configuration", "业务配置",
                                AiBusinessActionCatalog.schema(json, source.type()), 0);
            }
            if (AiGovernanceToolCatalog.TYPES.contains(source.type())) {
                walk(fields, "configuration", "治理配置",
                                AiGovernanceToolCatalog.schema(json, source.type()), 0);
                }
            if (AiBiDraftCatalog.TYPES.contains(source.type())) {
                // BI schemas are rooted at "spec" instead of "configuration".
                walk(fields, "spec", "分析配置", AiBiDraftCatalog.schema(json, source.type()), 0);
                }
            if (source.type().equals("MODEL_REPOSITORY")) {
                add(fields, "classification.warehouseLayer", "仓层", "SELECT", List.of("SOURCE", "DETAIL", "SUMMARY", "APPLICATION"));
            }
            if (source.type().equals("MODEL_DESIGN")) {
                modelFields(fields);
            }
            // Explicit business action types are tested first, so they get PUBLISH_OR_SHARE even
            // if they also start with BI_. BI_ types and MODEL_DESIGN are DRAFT, and everything
            // else is BUSINESS_WRITE.
            String risk = AiBusinessActionCatalog.EXPLICIT_TYPES.contains(source.type()) ? "PUBLISH_OR_SHARE"
                        : source.type().startsWith("BI_") || source.type().equals("MODEL_DESIGN") ? "DRAFT" : "BUSINESS_WRITE";
            result.add(new Tool(source.type(), source.label(), risk, List.copyOf(fields.values())));
        }
        // CODE_SQL is not in the catalog and is always appended as the last tool.
        result.add(new Tool("CODE_SQL", "SQL代码", "DRAFT", List.of(
                new Field("name", "代码名称", "STRING", List.of()),
                new Field("sql", "SQL草稿文本", "STRING", List.of()))));
        return List.copyOf(result);
    }

    /**
     * Flattens a JSON schema into fields by depth-first recursion. The root is depth 0, so at most
     * 11 nested levels are emitted before deeper nodes are dropped.
     */
    private void walk(Map<String, Field> fields, String path, String label, JsonNode schema, int depth) {
        if (depth > 10) {
            return;
        }
        String type = schema.path("type").asText();
        // A missing type or "string" falls to the default branch, which becomes SELECT only when
        // the node carries a "values" array.
        String kind = switch (type) {
            case "array" -> "ARRAY";
            case "object" -> "OBJECT";
            case "integer" -> "INTEGER";
            case "number" -> "NUMBER";
            case "boolean" -> "BOOLEAN";
            default -> schema.has("values") ? "SELECT" : "STRING";
        };
        java.util.List<String> options = new java.util.ArrayList<>();
            // Each entry of "values" becomes an option text; a node without "values" yields no
            // options.
            for (JsonNode value : schema.path("values")) {
                options.add(value.asText());
            }
        add(fields, path, label, kind, options);
        // Object properties extend the path with ".name" and arrays of objects with "[*]". For
        // example, an object "configuration" whose property "target" is an array of objects with
        // "name" yields configuration, configuration.target, configuration.target[*] and
        // configuration.target[*].name.
        if (type.equals("object")) {
            for (Map.Entry<String, JsonNode> entry : schema.path("properties").properties()) {
                walk(fields, path + "." + entry.getKey(), label + " / " + entry.getKey(), entry.getValue(), depth + 1);
            }
        } else if (type.equals("array") && schema.path("items").isObject()) {
            walk(fields, path + "[*]", label + "（每项）", schema.path("items"), depth + 1);
        }
    }

    private void modelFields(Map<String, Field> fields) {
        add(fields, "conceptual.entities", "概念实体", "ARRAY", List.of());
        add(fields, "logical.entities", "逻辑实体", "ARRAY", List.of());
        add(fields, "logical.keys", "逻辑键", "ARRAY", List.of());
        add(fields, "physical.tables", "物理表", "ARRAY", List.of());
        // Uses the same "[*]" convention as walk() so model paths line up with schema-derived
        // ones.
        for (String prefix : List.of("conceptual.entities[*]", "logical.entities[*]", "physical.tables[*]")) {
            add(fields, prefix + ".code", "实体 / 表编码", "STRING", List.of());
            add(fields, prefix + ".name", "实体 / 表名称", "STRING", List.of());
        }
        for (String prefix : List.of("logical.entities[*].attributes[*]", "physical.tables[*].fields[*]")) {
            add(fields, prefix + ".code", "字段编码", "STRING", List.of());
            add(fields, prefix + ".name", "字段名称", "STRING", List.of());
            add(fields, prefix + ".dataType", "字段数据类型", "STRING", List.of());
            add(fields, prefix + ".nullable", "允许空值", "BOOLEAN", List.of());
        }
        // Each physical field size property is INTEGER, with its label taken from the lookup map
        // by name.
        for (String field : List.of("length", "precision", "scale")) {
            add(fields, "physical.tables[*].fields[*]." + field,
                    Map.of("length", "字段长度", "precision", "字段精度", "scale", "小数位").get(field),
                    "INTEGER", List.of());
        }
        add(fields, "logical.keys[*].keyType", "逻辑键类型", "SELECT", List.of(
                "PRIMARY", "UNIQUE", "FOREIGN"));
        add(fields, "physical.tables[*].constraints[*].constraintType", "物理约束类型", "SELECT", List.of(
                "PRIMARY_KEY", "UNIQUE", "FOREIGN_KEY", "NOT_NULL", "CHECK"));
    }

    /**
     * Options are copied into an immutable list so the returned tools cannot be changed through
     * the caller's list.
     */
    private void add(Map<String, Field> fields, String path, String label, String kind, List<String> options) {
        fields.put(path, new Field(path, label, kind, List.copyOf(options)));
    }
}
