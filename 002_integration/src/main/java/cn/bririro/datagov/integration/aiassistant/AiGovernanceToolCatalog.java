/*
 * Describes the governance draft tools and validates their configuration. Table rows become Tool
 * descriptors whose permission depends on the type. validate first applies the engineering
 * catalog's recursive rules against governance-tool-schema.json. In complete mode it then adds
 * checks across fields: the metadata types need a native version and a canonical UUID externalId,
 * and quality rules need consistent BETWEEN thresholds.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.core.io.ClassPathResource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** 数据治理草稿工具。 */
final class AiGovernanceToolCatalog {
    private AiGovernanceToolCatalog() {}

    static final Set<String> TYPES = Set.of("QUALITY_RULE", "STANDARD_ADOPTION", "PROTECTION_POLICY",
            "METADATA_BUSINESS", "METADATA_MANAGEMENT");

    /**
     * Each row holds the type, a label, a route segment that is also the permission resource, and
     * a description.
     */
    private static final String[][] TOOLS = {
            {"QUALITY_RULE", "质量规则", "quality-rule",
                    "创建禁用的质量规则；不会校验SQL、执行规则或创建质量作业"},
            {"STANDARD_ADOPTION", "字段标准关联", "standard-adoption",
                    "创建后字段标准关联立即有效；不修改物理数据，不执行符合性校验，必须单独确认"},
            {"PROTECTION_POLICY", "数据保护策略", "data-protection",
                    "创建保护策略草稿；不启用、不下发，不代表数据已脱敏"},
            {"METADATA_BUSINESS", "元数据业务属性", "metadata-catalog",
                    "更新已选元数据的显示名称、说明及术语关联；不修改物理数据，必须单独审查差异"},
            {"METADATA_MANAGEMENT", "元数据管理属性", "metadata-catalog",
                    "更新已选元数据的责任人、生命周期、域和安全标签；不修改物理数据或授予访问权限，必须单独审查差异"},
    };

    static List<AiBusinessDraftCatalog.Tool> tools() {
        return java.util.Arrays.stream(TOOLS)
                .map(t -> new AiBusinessDraftCatalog.Tool(t[0], t[1], "GOVERNANCE", "/" + t[2],
                        "aixun:governance:" + t[2] + ":" + ("METADATA_BUSINESS".equals(t[0]) ? "update-business"
                                : "METADATA_MANAGEMENT".equals(t[0]) ? "update-management" : "create"),
                        t[3],
                        java.util.List.of(AiBusinessDraftCatalog.f("configuration", "治理配置", "OBJECT", true))))
                .toList();
    }

    static JsonNode schema(ObjectMapper mapper, String type) {
        // The schema file is read and parsed again on every call.
        try (var in = new ClassPathResource("governance-tool-schema.json").getInputStream()) {
            JsonNode schema = mapper.readTree(in).path(type);
            if (schema.isMissingNode()) throw AiProviderDomainException.invalid("未注册治理工具");
            return schema;
        } catch (IOException e) {
            throw new IllegalStateException("Governance tool schema unavailable", e);
        }
    }

    static void validate(ObjectMapper mapper, String type, JsonNode content, boolean complete) {
        if (!TYPES.contains(type)) return;
        AiEngineeringDraftCatalog.validateNode(schema(mapper, type), content.path("configuration"),
                complete, "治理配置", 0);
        // These checks run only for complete drafts whose type is in NATIVE_TYPES, after the
        // structural rules have passed.
        if (complete && WorkbenchReceiptVersions.NATIVE_TYPES.contains(type)) {
            JsonNode c = content.path("configuration");
            WorkbenchReceiptVersions.validate(type, null, c.path("nativeVersion").asText());
            try {
                // Parsing and printing the UUID again must reproduce the input exactly, so
                // uppercase text is rejected. A missing externalId reads as an empty string, which
                // fromString rejects, and this also ends as "元数据UUID无效".
                if (!UUID.fromString(c.path("externalId").asText()).toString()
                        .equals(c.path("externalId").asText())) {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                throw AiProviderDomainException.invalid("元数据UUID无效");
            }
        }
        if (complete && "QUALITY_RULE".equals(type)) {
            JsonNode c = content.path("configuration");
            // For BETWEEN, the upper value must be a number strictly greater than thresholdValue:
            // a lower bound of 10 with an upper bound of 10 is rejected.
            if ("BETWEEN".equals(c.path("thresholdOperator").asText())
                    && (!c.path("thresholdUpperValue").isNumber()
                    || c.path("thresholdUpperValue").decimalValue().compareTo(
                    c.path("thresholdValue").decimalValue()) <= 0)) {
                throw AiProviderDomainException.invalid("区间阈值上界必须大于下界");
            }
            // Any other operator must not carry an upper value; an explicit JSON null counts as
            // absent.
            if (!"BETWEEN".equals(c.path("thresholdOperator").asText())
                    && c.hasNonNull("thresholdUpperValue")) {
                throw AiProviderDomainException.invalid("非区间阈值不得设置上界");
            }
        }
    }
}
