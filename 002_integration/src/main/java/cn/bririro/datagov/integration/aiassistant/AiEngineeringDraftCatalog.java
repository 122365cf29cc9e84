/*
 * Describes the engineering draft types and validates their content. The static rows in TOOLS
 * become Tool descriptors with a route and a create permission. validate checks an optional UUID
 * id, then loads the rule tree for the type from engineering-draft-schema.json and walks the
 * configuration with the recursive validateNode. The complete flag sets strictness: when it is
 * false, a partial draft may leave out required fields and array minimums. The governance catalog
 * also calls validateNode.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.ClassPathResource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** 工程草稿工具行与类型枚举；输入Schema在资源文件中声明。 */
final class AiEngineeringDraftCatalog {
    private AiEngineeringDraftCatalog() {}

    /**
     * validate ignores any type outside this list, so other draft types pass here unchecked.
     */
    static final List<String> TYPES = List.of("UNIFIED_INGESTION", "BATCH_INGESTION",
            "FILE_INGESTION", "TRANSFORMATION", "TABLE_STRUCTURE", "LAKEHOUSE_LAYER",
            "VISUAL_DEVELOPMENT", "DATA_TEST", "SCHEDULE");

    /**
     * Each row holds the type, a label, a route segment, a permission segment and a description.
     * For example, TABLE_STRUCTURE becomes route "/table-files" with permission
     * "aixun:dataops:table-file:create".
     */
    private static final String[][] TOOLS = {
            {"UNIFIED_INGESTION", "统一采集草稿", "unified-ingestion", "batch-ingestion",
                    "保存采集配置草稿；不创建表、不提交任务，须到原页面另行确认执行"},
            {"BATCH_INGESTION", "批量采集", "batch-ingestion", "batch-ingestion",
                    "保存批量采集草稿，不提交或运行任务"},
            {"FILE_INGESTION", "文件采集", "file-ingestion", "file-ingestion",
                    "保存共享目录文件采集草稿，不执行接入；其他来源的凭据只在原页面配置"},
            {"TRANSFORMATION", "转换清洗", "transformation-cleaning", "transformation-cleaning",
                    "保存规则草稿；不执行清洗或写入目标表"},
            {"TABLE_STRUCTURE", "表结构草稿", "table-files", "table-file",
                    "保存结构草稿；不创建物理表，须到表文件页面另行确认执行"},
            {"LAKEHOUSE_LAYER", "湖仓层级", "lakehouse-layers", "lakehouse-layer",
                    "登记未启用的层级，enabled必须为false；启用单独确认"},
            {"VISUAL_DEVELOPMENT", "可视化开发", "visual-development", "visual-development",
                    "保存DRAFT映射配置；不校验通过、不生成正式代码或执行"},
            {"DATA_TEST", "数据测试", "data-testing", "data-test",
                    "保存测试定义草稿；不执行测试或宣称验证通过"},
            {"SCHEDULE", "任务调度", "scheduling", "schedule",
                    "保存调度定义草稿；不发布、启用或运行调度"},
    };

    static List<AiBusinessDraftCatalog.Tool> tools() {
        return java.util.Arrays.stream(TOOLS).map(t -> {
            ArrayList<AiBusinessDraftCatalog.Field> fields = new ArrayList<>();
            // Only these two types get a required id field; every type gets a required
            // configuration object.
            if (Set.of("UNIFIED_INGESTION", "TABLE_STRUCTURE").contains(t[0])) {
                fields.add(AiBusinessDraftCatalog.f("id", "草稿标识", "TEXT", true));
            }
            fields.add(AiBusinessDraftCatalog.f("configuration", "工程配置", "OBJECT", true));
            return new AiBusinessDraftCatalog.Tool(t[0], t[1], "ENGINEERING", "/" + t[2],
                    "aixun:dataops:" + t[3] + ":create", t[4], List.copyOf(fields));
        }).toList();
    }

    static JsonNode schema(ObjectMapper json, String type) {
        // The resource is opened and parsed again on every call. A read failure becomes
        // IllegalStateException, and a type key missing from the file becomes a validation error.
        try (var input = new ClassPathResource("engineering-draft-schema.json").getInputStream()) {
            JsonNode node = json.readTree(input).path(type);
            if (node.isMissingNode()) {
                throw AiProviderDomainException.invalid("未注册的工程类型");
            }
            return node;
        } catch (IOException failure) {
            throw new IllegalStateException("Engineering schema unavailable", failure);
        }
    }

    static void validate(ObjectMapper json, String type, JsonNode content, boolean complete) {
        if (!TYPES.contains(type)) return;
        // When an id is present, it must be a lowercase hyphenated 8-4-4-4-12 hex string;
        // uppercase hex or a non-text id fails the match.
        if (content.has("id") && !content.path("id").asText("")
                .matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            invalid("草稿标识");
        }
        validateNode(schema(json, type), content.path("configuration"), complete, "配置", 0);
    }

    static void validateNode(JsonNode rule, JsonNode value, boolean complete, String path, int depth) {
        // A missing or null value is accepted in partial mode. In complete mode it passes only if
        // the rule is marked optional; otherwise invalid throws.
        if (value.isMissingNode() || value.isNull()) {
            if (!complete || rule.path("optional").asBoolean(false)) return;
            invalid(path);
        }
        // Nesting deeper than 12 levels below the configuration root is rejected, which bounds the
        // recursion.
        if (depth > 12) invalid(path);
        String type = rule.path("type").asText();
        switch (type) {
            case "object" -> {
                // An object may hold at most max entries, 100 by default.
                if (!value.isObject() || value.size() > rule.path("max").asInt(100)) invalid(path);
                JsonNode properties = rule.path("properties");
                for (Map.Entry<String, JsonNode> entry : value.properties()) {
                    // These keys are rejected at any depth, whatever the schema declares.
                    if (Set.of("__proto__", "prototype", "constructor").contains(entry.getKey())) {
                        invalid(path);
                    }
                    JsonNode child = properties.path(entry.getKey());
                    // A key not declared under properties falls back to the "map" rule, which
                    // allows free-form keys. If that rule is also absent, the key is rejected.
                    if (child.isMissingNode()) child = rule.path("map");
                    if (child.isMissingNode()) invalid(path + "." + entry.getKey());
                    validateNode(child, entry.getValue(), complete,
                            path + "." + entry.getKey(), depth + 1);
                }
                // In complete mode, each declared property that is absent is validated as missing,
                // so a required one throws and an optional one passes.
                if (complete) for (Map.Entry<String, JsonNode> field : properties.properties()) {
                    if (!value.has(field.getKey())) {
                        validateNode(field.getValue(), value.path(field.getKey()),
                                true, path + "." + field.getKey(), depth + 1);
                    }
                }
            }
            case "array" -> {
                // The max size (100 by default) always applies, but min is enforced only in
                // complete mode.
                if (!value.isArray() || value.size() > rule.path("max").asInt(100)
                        || (complete && value.size() < rule.path("min").asInt(0)))
                    invalid(path);
                for (JsonNode item : value) {
                    validateNode(rule.path("items"), item, complete, path + "[]", depth + 1);
                }
            }
            case "id" -> {
                // An id is a decimal string of 1 to 19 digits with no leading zero: "42" passes,
                // while "042" or the number 42 fail. An empty string passes only in partial mode.
                if (!complete && value.isTextual() && value.asText().isEmpty()) return;
                if (!value.isTextual() || !value.asText().matches("[1-9][0-9]{0,18}")) invalid(path);
            }
            case "string" -> {
                // The text must be at most max characters long (1000 by default) and must contain
                // no NUL character.
                if (!value.isTextual() || value.asText().length() > rule.path("max").asInt(1000)
                        || value.asText().indexOf(0) >= 0) invalid(path);
            }
            case "boolean" -> { if (!value.isBoolean()) invalid(path); }
            case "integer", "number" -> {
                // The value must be finite and within min and max, which default to the full
                // double range. For "integer" it must also be an integral JSON number, so 2.5
                // fails.
                if (!value.isNumber() || ("integer".equals(type) && !value.isIntegralNumber())
                        || !Double.isFinite(value.doubleValue())
                        || value.doubleValue() < rule.path("min").asDouble(-Double.MAX_VALUE)
                        || value.doubleValue() > rule.path("max").asDouble(Double.MAX_VALUE))
                    invalid(path);
            }
            // A rule with a missing or unknown type rejects every value.
            default -> invalid(path);
        }
        // The value must then equal one of the listed values by JsonNode equality, so text "1"
        // does not match number 1.
        if (rule.has("values")) {
            boolean found = false;
            for (JsonNode allowed : rule.path("values")) if (allowed.equals(value)) found = true;
            if (!found) invalid(path);
        }
    }

    /**
     * This method always throws, so callers treat a call to it as the end of that branch.
     */
    private static void invalid(String path) {
        throw AiProviderDomainException.invalid(path + "不符合工程草稿结构");
    }
}
