/*
 * Holds the registry of AI business draft tools and enforces the field boundary for draft content
 * the model produces. tools() joins the tools of three other catalogs with a local list, and
 * require() picks one of them by type. validate() checks a draft map against that tool's fields
 * and against the other catalogs' type-specific rules, and promptSchema() writes the tool and its
 * configuration schema as JSON for the prompt. The ObjectMapper is the only state, and it is
 * shared with the other catalogs for tree conversion and schema output. require runs first in both
 * validate and promptSchema, so an unknown type fails before anything else.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** 业务草稿工具目录和显式字段边界。 */
@Component
@AllArgsConstructor
class AiBusinessDraftCatalog {

    /**
     * Converts draft maps to JSON trees in validate and writes the promptSchema output; it is also
     * passed to each sibling catalog so they all use the same mapper.
     */
    private final ObjectMapper json;

    /**
     * Builds a field descriptor. The varargs become an immutable options list, which is empty when
     * none are given; only SELECT fields read it, as their allowed values.
     */
    static Field f(String name, String label, String kind, boolean required, String... options) {
        return new Field(name, label, kind, required, List.of(options));
    }

    /**
     * Builds a tool descriptor with an immutable field list in declaration order. validate checks
     * fields in that order, so the first failing field decides the error message.
     */
    private static Tool tool(
            String type, String label, String scenario, String route,
            String permission, String effect, Field... fields
    ) {
        return new Tool(type, label, scenario, route, permission, effect, List.of(fields));
    }

    /**
     * Rebuilds the whole catalogue on every call: governance tools first, then business action,
     * then engineering, and finally the local tools. Nothing is cached, so require and validate
     * pay this cost each time.
     */
    List<Tool> tools() {
        // Flattening the four streams with identity keeps that order, and toList yields an
        // unmodifiable list. The BI_* tools are declared locally; AiBiDraftCatalog adds no tools
        // to this list and is used only in validate and promptSchema.
        return Stream.of(
                        AiGovernanceToolCatalog.tools().stream(),
                        AiBusinessActionCatalog.tools().stream(),
                        AiEngineeringDraftCatalog.tools().stream(),
                        List.of(
                                tool("MODEL_REPOSITORY", "模型库", "ENGINEERING",
                                        "/model-repository", "aixun:governance:model-repository:create",
                                        "创建模型库草稿，不创建物理库表",
                                        f("modelCode", "模型编码", "TEXT", true),
                                        f("modelName", "模型名称", "TEXT", true),
                                        f("modelSummary", "模型说明", "LONG_TEXT", true),
                                        f("ownerType", "负责人类型", "SELECT", true, "USER", "DEPT"),
                                        f("ownerId", "负责人", "ID", true),
                                        f("ownerName", "负责人名称", "TEXT", true),
                                        f("classification", "业务域、主题、系统与仓层", "OBJECT", true),
                                        f("projections", "检索关联", "ARRAY", true),
                                        f("changeSummary", "变更说明", "LONG_TEXT", true),
                                        f("usageSnapshotJson", "使用情况说明", "TEXT", true)),
                                tool("MODEL_DESIGN", "模型设计", "ENGINEERING",
                                        "/model-design", "aixun:governance:model-design:create",
                                        "保存概念、逻辑和物理模型设计草稿，不执行建表或发布",
                                        f("designCode", "设计编码", "TEXT", true),
                                        f("designName", "设计名称", "TEXT", true),
                                        f("description", "设计说明", "LONG_TEXT", false),
                                        f("ownerType", "负责人类型", "SELECT", true, "USER", "DEPT"),
                                        f("ownerId", "负责人", "ID", true),
                                        f("ownerName", "负责人名称", "TEXT", true),
                                        f("repositoryModelId", "模型库引用", "ID", false),
                                        f("repositoryModelName", "模型库名称", "TEXT", false),
                                        f("conceptual", "概念实体与关系", "OBJECT", true),
                                        f("logical", "逻辑属性、键和关系", "OBJECT", true),
                                        f("physical", "物理表结构", "OBJECT", true),
                                        f("changeSummary", "变更说明", "LONG_TEXT", true)),
                                tool("BUSINESS_TERM", "业务术语", "GOVERNANCE",
                                        "/business-term", "aixun:governance:business-term:create",
                                        "原业务接口创建后即为启用术语，须确认定义后提交",
                                        f("termCode", "术语编码", "TEXT", true),
                                        f("termName", "术语名称", "TEXT", true),
                                        f("definition", "定义", "LONG_TEXT", true),
                                        f("businessDefinition", "业务解释", "LONG_TEXT", false),
                                        f("ownerId", "负责人", "ID", false)),
                                tool("DATA_ELEMENT", "数据元", "GOVERNANCE",
                                        "/data-element", "aixun:governance:data-element:create",
                                        "按原接口创建启用数据元，须核对类型、长度、精度和单位；约束维护单独处理",
                                        f("elementCode", "数据元编码", "TEXT", true),
                                        f("elementName", "数据元名称", "TEXT", true),
                                        f("definition", "定义", "LONG_TEXT", true),
                                        f("dataType", "数据类型", "SELECT", true,
                                                "STRING", "INTEGER", "DECIMAL", "BOOLEAN",
                                                "DATE", "DATETIME", "BINARY"),
                                        f("dataLength", "长度", "NUMBER", false),
                                        f("precisionValue", "精度", "NUMBER", false),
                                        f("scaleValue", "小数位", "NUMBER", false),
                                        f("measurementUnit", "计量单位", "TEXT", false)),
                                tool("STANDARD_SYSTEM", "标准体系", "GOVERNANCE",
                                        "/standard-system", "aixun:governance:standard-system:create",
                                        "创建标准体系草稿；分类、编号、适用范围和启用沿原页面分别维护",
                                        f("systemCode", "体系编码", "TEXT", true),
                                        f("systemName", "体系名称", "TEXT", true),
                                        f("standardType", "标准类型", "TEXT", true),
                                        f("businessDomain", "业务域", "TEXT", true),
                                        f("definition", "体系定义", "LONG_TEXT", true),
                                        f("ownerId", "负责人", "ID", true),
                                        f("parentSystemId", "上级体系", "ID", false)),
                                tool("REFERENCE_DATA", "数据字典与代码集", "GOVERNANCE",
                                        "/reference-data", "aixun:governance:reference-data:create",
                                        "创建启用代码集定义；代码项、权威版本发布和下发单独维护，不自动发布字典值",
                                        f("codeSetCode", "代码集编码", "TEXT", true),
                                        f("codeSetName", "代码集名称", "TEXT", true),
                                        f("businessMeaning", "业务含义", "LONG_TEXT", true),
                                        f("authoritySourceRef", "权威来源引用", "TEXT", true),
                                        f("ownerId", "负责人", "ID", true),
                                        f("applicableScope", "适用范围", "LONG_TEXT", true)),
                                tool("DATASET", "数据集", "ANALYSIS",
                                        "/dataset-publication", "aixun:dataproduct:dataset-publication:create",
                                        "创建正式数据集草稿，结构确认和发布单独处理",
                                        f("datasetCode", "数据集编码", "TEXT", true),
                                        f("datasetName", "数据集名称", "TEXT", true),
                                        f("description", "说明", "LONG_TEXT", true),
                                        f("businessDomain", "业务域", "TEXT", true),
                                        f("sourceCandidateKey", "已发布资产来源", "TEXT", true),
                                        f("updateFrequency", "更新频率", "TEXT", true),
                                        f("usageInstructions", "使用说明", "LONG_TEXT", true)),
                                tool("METRIC", "指标定义", "ANALYSIS",
                                        "/metric-system", "aixun:dataproduct:metric-system:create",
                                        "创建指标草稿，不执行计算或发布",
                                        f("metricCode", "指标编码", "TEXT", true),
                                        f("metricName", "指标名称", "TEXT", true),
                                        f("businessDomain", "业务域", "TEXT", true),
                                        f("subject", "主题", "TEXT", true),
                                        f("catalogLevel", "目录层级", "NUMBER", true),
                                        f("metricType", "指标类型", "SELECT", true,
                                                "ATOMIC", "DERIVED", "COMPOSITE", "RESULT"),
                                        f("businessDefinition", "业务定义", "LONG_TEXT", true),
                                        f("applicableScope", "适用范围", "LONG_TEXT", true),
                                        f("unit", "单位", "TEXT", true),
                                        f("ownerRef", "负责人", "TEXT", true),
                                        f("statisticalCycle", "统计周期", "TEXT", true),
                                        f("dimensionRefs", "维度引用", "ARRAY", true),
                                        f("constraintsText", "约束条件", "LONG_TEXT", true),
                                        f("formulaText", "公式", "LONG_TEXT", true),
                                        f("formulaRefs", "公式引用", "ARRAY", true)),
                                tool("SEMANTIC_MODEL", "语义模型", "ANALYSIS",
                                        "/semantic-model", "aixun:dataproduct:semantic-model:create",
                                        "保存语义定义草稿，查询与策略生效须独立验证",
                                        f("modelCode", "模型编码", "TEXT", true),
                                        f("modelName", "模型名称", "TEXT", true),
                                        f("businessDomain", "业务域", "TEXT", true),
                                        f("description", "说明", "LONG_TEXT", true),
                                        f("facts", "事实", "ARRAY", true),
                                        f("dimensions", "维度", "ARRAY", true),
                                        f("measures", "度量", "ARRAY", true),
                                        f("relations", "关系", "ARRAY", true)),
                                tool("API", "数据服务", "ANALYSIS",
                                        "/api-development", "aixun:dataproduct:api-development:create",
                                        "创建数据服务草稿，不开放接口或授予消费者权限",
                                        f("apiCode", "服务编码", "TEXT", true),
                                        f("apiName", "服务名称", "TEXT", true),
                                        f("description", "说明", "LONG_TEXT", true),
                                        f("relativePath", "相对路径", "TEXT", true),
                                        f("method", "请求方法", "SELECT", true, "GET", "POST"),
                                        f("datasetId", "已发布数据集", "ID", true),
                                        f("datasetSchemaVersionId", "数据集结构版本", "ID", true),
                                        f("datasetSchemaSha256", "结构校验值", "TEXT", true)),
                                tool("BI_DATASET", "分析数据集", "ANALYSIS",
                                        "/bi-datasets", "aixun:dataproduct:bi:edit",
                                        "保存分析数据集草稿，查询、发布单独确认",
                                        f("id", "对象标识", "TEXT", true),
                                        f("kind", "类型", "SELECT", true, "DATASET"),
                                        f("name", "名称", "TEXT", true),
                                        f("description", "说明", "LONG_TEXT", false),
                                        f("spec", "数据绑定和查询", "OBJECT", true)),
                                tool("BI_CHART", "图表", "ANALYSIS",
                                        "/bi-charts", "aixun:dataproduct:bi:edit",
                                        "保存图表草稿，预览只使用真实查询结果",
                                        f("id", "对象标识", "TEXT", true),
                                        f("kind", "类型", "SELECT", true, "CHART"),
                                        f("name", "名称", "TEXT", true),
                                        f("description", "说明", "LONG_TEXT", false),
                                        f("spec", "图表配置", "OBJECT", true)),
                                tool("BI_REPORT", "BI报表", "ANALYSIS",
                                        "/bi-reports", "aixun:dataproduct:bi:edit",
                                        "保存报表草稿，不自动发布或共享",
                                        f("id", "对象标识", "TEXT", true),
                                        f("kind", "类型", "SELECT", true, "REPORT"),
                                        f("name", "名称", "TEXT", true),
                                        f("description", "说明", "LONG_TEXT", false),
                                        f("spec", "页面和图表布局", "OBJECT", true)),
                                tool("BI_SCREEN", "可视化大屏", "ANALYSIS",
                                        "/bi-screens", "aixun:dataproduct:bi:edit",
                                        "保存大屏草稿，不自动发布或开放访问",
                                        f("id", "对象标识", "TEXT", true),
                                        f("kind", "类型", "SELECT", true, "SCREEN"),
                                        f("name", "名称", "TEXT", true),
                                        f("description", "说明", "LONG_TEXT", false),
                                        f("spec", "画布和组件布局", "OBJECT", true))).stream()
                ).flatMap(Function.identity()).toList();
    }

    /**
     * Searches linearly for an exact, case-sensitive type. If two catalogues register the same
     * type, the one earlier in tools() order wins. An unregistered type throws an invalid-domain
     * exception instead of returning null.
     */
    Tool require(String type) {
        return tools().stream().filter(t -> t.type().equals(type))
                .findFirst().orElseThrow(() -> AiProviderDomainException.invalid("未注册的业务草稿类型"));
    }

    /**
     * Validates a draft and returns a read-only copy. With complete false, required fields may be
     * missing or blank, which allows partial drafts; with complete true, each required field must
     * be filled. Checks run in this order: type, key count, encoded size and content policy, key
     * whitelist, nesting, sibling-catalog rules, then per-field kinds.
     */
    Map<String, Object> validate(String type, Map<String, Object> content, boolean complete) {
        Tool tool = require(type);
        // Caps the number of top-level keys at 50; size further down the tree is limited
        // separately by bounded.
        if (content == null || content.size() > 50) throw AiProviderDomainException.invalid("草稿内容无效");
        // The map is converted to a tree once; the policy, nesting, sibling and field checks all
        // read this tree rather than the raw map.
        JsonNode node = json.valueToTree(content);
        // The length limit applies to the compact JSON text, so quotes and escape characters count
        // toward the 30000 characters.
        String encoded = node.toString();
        // The draft is also rejected when AiProviderPolicy.output returns null for the encoded
        // text.
        if (encoded.length() > 30000 || AiProviderPolicy.output(encoded, 30000) == null) {
            throw AiProviderDomainException.invalid("草稿过大或包含敏感连接信息");
        }
        // The whitelist is built from this tool's field names only. For example, a MODEL_DESIGN
        // draft carrying "termCode" fails here, even though BUSINESS_TERM defines that field.
        Set<String> allowed = new HashSet<>();
        tool.fields().forEach(f -> allowed.add(f.name()));
        for (String key : content.keySet()) if (!allowed.contains(key)) {
            throw AiProviderDomainException.invalid("草稿包含未注册字段：" + key);
        }
        // The root starts at depth 0; see bounded for the limits.
        bounded(node, 0);
        // All four sibling validators run for every type, with the same tree and complete flag;
        // each one receives the type and applies its own rules.
        AiEngineeringDraftCatalog.validate(json, type, node, complete);
        AiBusinessActionCatalog.validate(json, type, node, complete);
        AiGovernanceToolCatalog.validate(json, type, node, complete);
        AiBiDraftCatalog.validate(json, type, node, complete);
        // Per-field checks run after the sibling rules, in field order. Empty optional fields are
        // skipped, so only values that are actually supplied are type-checked.
        for (Field field : tool.fields()) {
            JsonNode value = node.path(field.name());
            // A missing key, a JSON null, and text made only of whitespace all count as empty. For
            // example, "ownerName": "  " is treated as not filled in.
            if (value.isMissingNode() || value.isNull()
                    || value.isTextual() && value.textValue().isBlank()) {
                // Only complete drafts must carry their required fields; the error message appends
                // the field label.
                if (complete && field.required()) {
                    throw AiProviderDomainException.invalid("请补充" + field.label());
                }
                continue;
            }
            // Picks the check by field kind. Values of the wrong JSON type fail rather than being
            // coerced, so the number 5 in a TEXT field is invalid.
            boolean valid = switch (field.kind()) {
                // TEXT allows up to 1024 characters, and LONG_TEXT below allows up to 8000.
                case "TEXT" -> value.isTextual()
                        && value.textValue().length() <= 1024;
                case "LONG_TEXT" -> value.isTextual()
                        && value.textValue().length() <= 8000;
                // The value must match an option exactly. For dataType, "STRING" passes but
                // "string" fails.
                case "SELECT" -> value.isTextual()
                        && field.options().contains(value.textValue());
                // IDs are decimal strings of 1 to 19 digits with no leading zero. "42" passes,
                // while "042", "0" and the JSON number 42 all fail.
                case "ID" -> value.isTextual()
                        && value.textValue().matches("[1-9][0-9]{0,18}");
                // Only whole, non-negative numbers pass, so 1.5 and -1 fail. The cap is 1,000,000,
                // except for DATA_ELEMENT's dataLength, which allows up to 16,777,216. So a
                // dataLength of 2,000,000 passes, but a precisionValue of 2,000,000 fails.
                case "NUMBER" -> value.isIntegralNumber()
                        && value.longValue() >= 0
                        && value.longValue() <=
                        (type.equals("DATA_ELEMENT")
                                && field.name().equals("dataLength")
                                ? 16_777_216 : 1_000_000);
                // ARRAY and OBJECT check only the container type; their contents are left to the
                // sibling validators and to bounded.
                case "ARRAY" -> value.isArray();
                case "OBJECT" -> value.isObject();
                // Any kind not listed above falls back to the TEXT rule of at most 1024
                // characters.
                default -> value.isTextual()
                        && value.textValue().length() <= 1024;
            };
            // Stops at the first invalid field and reports only that field's label.
            if (!valid) throw AiProviderDomainException.invalid(field.label() + "格式无效");
        }
        // Returns a shallow copy of the caller's map in its iteration order, wrapped read-only.
        // Later changes to the caller's map do not show up here, but nested values are shared.
        return Collections.unmodifiableMap(new LinkedHashMap<>(content));
    }

    /**
     * Produces the JSON text given to the model for one type. Four engineering types get their
     * engineering schema plus an instruction written for that type. Governance, BI and business
     * action types get their own catalog's schema with one instruction per group. Other
     * engineering types get the tool and schema only, and anything else gets just the serialised
     * Tool. Branch order decides the result if a type is in several sets, and Map.of gives no
     * fixed key order in the output.
     */
    String promptSchema(String type) {
        // The instruction limits the model to objects selected in verifiedEngineeringContext and
        // forbids scripts, SQL and URLs. It also says the hidden executionOptions must be left
        // out, so the server inherits the selected manual configuration.
        if ("SCHEDULE".equals(type)) return json.writeValueAsString(Map.of(
                "tool", require(type),
                "configurationSchema", AiEngineeringDraftCatalog.schema(json, type),
                "instruction", "仅编排 verifiedEngineeringContext 中明确选择并核对的任务或治理对象。生成完整节点、连线与结构化条件候选，不生成脚本、SQL、URL，不虚构对象或执行结果。executionOptions 已隐藏，必须省略，由服务端原样继承所选人工配置；不得补填收件人、整改内容、盘点确认、生命周期理由或脱敏方案。保留稳定 nodeKey/edgeKey 以便逐项审查。父状态仅 SUCCEEDED/FAILED，星期分支真/假各一个出口；原生 DEPENDENT 节点偏移为0。EVENT仅DATAOPS_SCHEDULE及schedule.<已选调度ID>.SUCCEEDED，DEPENDENT触发偏移-31至31且来源日=目标日+偏移。策略使用单并发、MEDIUM、60分钟、零重试、失败END，自定义参数和日历包含/排除为空。缺依据先澄清；只回填草稿，保存、发布、启用与执行仍由原页面独立确认。"
        ));
        // The instruction keeps the resource and storage identity unchanged and has the hidden
        // externalLocation omitted so the server keeps its manual value. It also forbids SQL,
        // sample values and automatic table creation.
        if ("TABLE_STRUCTURE".equals(type)) return json.writeValueAsString(Map.of(
                "tool", require(type),
                "configurationSchema", AiEngineeringDraftCatalog.schema(json, type),
                "instruction", "仅用verifiedEngineeringContext核对的实际来源字段与当前目标。资源、空间、层级、引擎、格式、对象类型与Catalog/namespace保持原值；只建议新对象名称、说明、声明列或所选来源的投影。来源nullable未知或类型不支持须澄清，不虚构事实。Hive TIMESTAMP保持TIMESTAMP，不把元数据显示宽度当建表精度。externalLocation已隐藏，省略或null占位，服务端保留人工原值。视图不能更换来源或引用其他资源；不得生成SQL、样本值、执行结果或自动建表，不承诺类型变化无损。"
        ));
        // Hidden value fields must come back as null, an empty object or an empty array, with
        // ruleCode, field and operation unchanged, so the server can restore the values the user
        // entered.
        if ("TRANSFORMATION".equals(type)) return json.writeValueAsString(Map.of(
                "tool", require(type),
                "configurationSchema", AiEngineeringDraftCatalog.schema(json, type),
                "instruction", "仅用verifiedEngineeringContext中的实际输入/输出字段与已选字典发布版本，输入输出身份保持原样。只建议结构化白名单规则和名称，不生成SQL、业务值或执行结果。defaultValue/dictionary/legalValues/dirtyIsolationRules.values/dictionarySourceSystemRef已隐藏，保留原ruleCode/field/operation或operator并用null、空对象或空数组占位，由服务端恢复人工值。新规则需要业务值时先澄清；新字典替换只能用已选发布版的CODE_TO_NAME或NAME_TO_CODE，完整字典由原Owner绑定。去重、格式、类型等建议须用户审查，预览、确认、回写和恢复仍为独立动作。"
        ));
        // Hidden filter operands come back as an empty array with the same field and operator, and
        // new filters are limited to IS_NULL and IS_NOT_NULL.
        if ("VISUAL_DEVELOPMENT".equals(type)) return json.writeValueAsString(Map.of(
                "tool", require(type),
                "configurationSchema", AiEngineeringDraftCatalog.schema(json, type),
                "instruction", "仅用verifiedEngineeringContext的当前实际字段与能力，目标身份、源表、目标表和DRAFT状态保持原样。只建议名称、单来源字段映射、筛选；不生成关联、聚合、表达式、SQL或业务数据。原筛选operands已隐藏：保留相同field/operator并返回operands空数组，由服务端还原人工原值；不得推测或改写值。新增筛选只允许IS_NULL/IS_NOT_NULL。缺依据先澄清，不声称预览、保存、执行或无损转换已完成。"
        ));
        // The governance instruction allows only selected real sources, asks the model to clarify
        // when information is missing, and produces candidates without running rules or enabling
        // policies.
        if (AiGovernanceToolCatalog.TYPES.contains(type)) return json.writeValueAsString(Map.of(
                "tool", require(type),
                "configurationSchema", AiGovernanceToolCatalog.schema(json, type),
                "instruction", "仅使用已选真实来源、字段、画像和标准。缺少信息先澄清。只生成待审查候选，不执行规则、不启用或下发策略。字段标准关联须单独确认后才创建。"
        ));
        // The BI instruction binds spec to this schema and to the current id, version and hash,
        // and forbids SQL, URLs, scripts, functions and data.
        if (AiBiDraftCatalog.TYPES.contains(type)) return json.writeValueAsString(Map.of(
                "tool", require(type),
                "configurationSchema", AiBiDraftCatalog.schema(json, type),
                "instruction", "spec严格遵守此结构。只能使用已选真实来源/发布对象/字段和当前id、version、hash；缺少字段或来源先澄清。不生成SQL、URL、脚本、函数或数据。axes只改变显示，不能推断币种或换算；各轴单位必须与实际分析输出一致，右轴仅使用已绑定数值字段。semantic.metrics[].unit按原发布指标复制并与measureCode别名绑定，不覆盖物理字段单位；旧绑定缺unit可保留，由原Owner回读。pivotTotals仅两个维度和一个度量，汇总来自全部过滤命中的原聚合，不能相加AVG或COUNT_DISTINCT。只生成DRAFT；查询、保存、发布、共享仍各自确认。"
        ));
        // The business action instruction allows configuration candidates only, forbids invented
        // sources or evidence, and leaves publishing and sharing to separate confirmation.
        if (AiBusinessActionCatalog.TYPES.contains(type)) return json.writeValueAsString(Map.of(
                "tool", require(type),
                "configurationSchema", AiBusinessActionCatalog.schema(json, type),
                "instruction", "只生成配置候选，不宣称执行成功。不填充不存在的来源、权限或通过证据；缺必要信息先澄清。发布、共享与就绪需用户单独明确确认。"
        ));
        // Engineering types other than the four above get no instruction. An unregistered type
        // still fails in require, including in the last fallback.
        return json.writeValueAsString(AiEngineeringDraftCatalog.TYPES.contains(type)
                ? Map.of("tool", require(type),
                "configurationSchema", AiEngineeringDraftCatalog.schema(json, type))
                : require(type));
    }

    /**
     * Recursively limits nesting depth and container size. Any node at depth 13 or deeper fails,
     * scalars included, and any array or object with more than 300 entries fails at any depth; for
     * example, a 301-element array field is rejected.
     */
    private void bounded(JsonNode node, int depth) {
        if (depth > 12 || ((node.isArray() || node.isObject()) && node.size() > 300)) {
            throw AiProviderDomainException.invalid("草稿结构超过限制");
        }
        // Iterating a JsonNode visits array elements or object values, and scalars end the
        // recursion.
        if (node.isArray() || node.isObject()) for (JsonNode child : node) bounded(child, depth + 1);
    }

    /**
     * Tool descriptor: type is the key used by require. fields supplies both the key whitelist and
     * the per-kind checks in validate.
     */
    record Tool(String type, String label, String scenario, String route,
                String permission, String effect, List<Field> fields) {}

    /**
     * Field descriptor: kind selects a branch of the switch in validate, and required is enforced
     * only when validate is called with complete set to true.
     */
    record Field(String name, String label, String kind,
                 boolean required, List<String> options) {}
}
