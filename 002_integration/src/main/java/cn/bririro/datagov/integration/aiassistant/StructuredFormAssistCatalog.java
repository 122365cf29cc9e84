/*
 * Holds a fixed catalog of structured form schemas and checks AI-produced form candidates against
 * them. Each Form lists typed Field descriptors, some nested as row tables, and some marked
 * input-only to carry page context that a candidate may not set. Callers find a form with require,
 * then pass it to candidate together with the raw candidate map and the page input. candidate
 * first runs the recursive type and size check in validate, then applies rules that compare the
 * candidate with the input for particular form ids. Every violation raises the same domain
 * exception, so the result map is returned only when all checks pass.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring bean with no instance state: the catalog is static and immutable, so one shared instance
 * can serve concurrent requests.
 */
@Component
class StructuredFormAssistCatalog {
    /**
     * Schema of one form field; maxLength means the character limit for TEXT, the per-item limit
     * passed to the policy check for STRINGS, and the maximum row count for ROWS. minimum and
     * maximum are only set for INTEGER, and fields holds the child columns of a ROWS field.
     */
    record Field(String key, String label, String kind, int maxLength, List<String> values,
                 List<Field> fields, Long minimum, Long maximum, boolean inputOnly) {}
    /**
     * A form is matched by id, while pageId groups several forms so one validator in candidate can
     * cover a whole page.
     */
    record Form(String id, String pageId, String title, String guidance, List<Field> fields) {}

    private static Field text(String key, String label, int max) {
        return new Field(key, label, "TEXT", max, List.of(), List.of(), null, null, false);
    }
    /**
     * A generated row table accepts at most 20 rows; context raises this to 200 for tables that
     * only carry input.
     */
    private static Field rows(String key, String label, Field... fields) {
        return new Field(key, label, "ROWS", 20, List.of(), List.of(fields), null, null, false);
    }
    /**
     * ENUM values are matched exactly and case-sensitively by validate, so the stored strings are
     * the only accepted spellings.
     */
    private static Field choice(String key, String label, String... values) {
        return new Field(key, label, "ENUM", 128, List.of(values), List.of(), null, null, false);
    }
    /**
     * INTEGER fields use maxLength 0 because validate checks them only against the inclusive
     * minimum and maximum bounds.
     */
    private static Field number(String key, String label, long min, long max) {
        return new Field(key, label, "INTEGER", 0, List.of(), List.of(), min, max, false);
    }
    private static Field bool(String key, String label) {
        return new Field(key, label, "BOOLEAN", 0, List.of(), List.of(), null, null, false);
    }
    /**
     * STRINGS lists are checked item by item, with maxLength given to the policy check for each
     * item rather than for the list.
     */
    private static Field strings(String key, String label, int max) {
        return new Field(key, label, "STRINGS", max, List.of(), List.of(), null, null, false);
    }
    /**
     * Copies a field with inputOnly set, so candidate will reject it as output; a ROWS field also
     * gets a 200-row limit, so a larger context table such as a long list of available fields
     * still passes validate.
     */
    private static Field context(Field field) {
        return new Field(field.key(), field.label(), field.kind(), field.kind().equals("ROWS") ? 200 : field.maxLength(),
                field.values(), field.fields(), field.minimum(), field.maximum(), true);
    }
    private static Form form(String id, String page, String title, String guidance, Field... fields) {
        return new Form(id, page, title, guidance, List.of(fields));
    }
    /**
     * Shared input-only table of selectable fields; candidate reads its code column from the input
     * to decide which fieldRef, fieldCode or field values a candidate may refer to.
     */
    private final static Field AVAILABLE_FIELDS = context(rows("availableFields", "可选字段（仅供参考）",
            text("code", "字段编码", 512), text("name", "名称", 200), text("type", "类型", 64)));
    /**
     * Reused by several row tables; sharing the array is harmless because rows copies it into an
     * immutable list.
     */
    private final static Field[] SECTIONS = {text("name", "维度", 100), text("description", "说明", 1000)};

    /**
     * Order matters only to require, which returns the first form with a matching id.
     */
    private final static List<Form> FORMS = List.of(
                StructuredDataElementAssist.elementForm(),
                StructuredDataElementAssist.constraintForm(),
                StructuredDataElementAssist.namingForm(),
                new Form("P47_DOCUMENT", "P47", "企业架构", "根据已提供的现状设计目标和迁移步骤；现状缺失时先询问，不能编造现状；只生成待人工核对的结构化架构草稿。", List.of(
                    text("architectureName", "架构名称", 200),
                    rows("currentSections", "现状维度", SECTIONS),
                    rows("targetSections", "目标维度", SECTIONS),
                    rows("migrationSteps", "迁移路径", text("stage", "阶段", 100), text("goal", "目标", 200), text("description", "说明", 1000)))),
                new Form("P47_PRINCIPLES", "P47", "架构原则", "生成待人工评审的架构原则；不声明已经批准或已执行。", List.of(rows("principleRows", "架构原则", SECTIONS))),
                form("P47_PANORAMA", "P47", "架构全景", "节点编码仅在本图中使用；关系端点须来自本图节点。不能虚构已经部署的系统。",
                    rows("nodes", "架构节点", text("id", "图内编码", 64), text("name", "名称", 200),
                        choice("category", "类别", "BUSINESS", "APPLICATION", "DATA", "TECHNOLOGY")),
                    rows("edges", "架构关系", text("id", "图内编码", 64), text("source", "起点编码", 64),
                        text("target", "终点编码", 64), text("name", "关系名称", 200))),
                form("P40_STANDARD", "P40", "外部标准内容", "仅整理用户提供的内容。不得伪造标准原文、条款编号、发布日期或官方效力。缺少原文时先询问。",
                    text("standardName", "标准名称", 200), text("applicableScope", "适用范围", 1000),
                    text("draftText", "工作稿内容", 12_000)),
                form("P40_CONTENT", "P40", "标准条款整理", "只整理勾选的原文或用户明确提供的原文，保持条款含义；不能声称已经解析附件或建立映射。",
                    text("plainText", "标准文本", 12_000)),
                form("P44_SOURCE", "P44", "主数据来源采集建议", "根据业务时效要求建议采集方式和频率；负责人、可靠性、权威归属和生效状态由人工维护。",
                    text("sourceName", "来源名称", 200), choice("collectionMethod", "采集方式", "BATCH", "API", "FILE", "MANUAL"),
                    choice("frequencyUnit", "频率单位", "MINUTES", "HOURS", "DAYS"), number("frequencyInterval", "频率间隔", 1, 1_000_000),
                    text("description", "说明", 1000)),
                form("P45_RULE", "P45", "统一标识规则", "建议规则类型、分段与序列范围，不生成实际统一ID，不激活规则。分段位置必须连续且唯一。",
                    text("ruleName", "规则名称", 200),
                    choice("ruleType", "规则类型", "SEQUENCE", "HIERARCHICAL", "COMPOSITE", "EXTERNAL_STANDARD"),
                    text("description", "规则说明", 1000),
                    number("sequenceStart", "序列起始", 0, 9_007_199_254_740_991L),
                    number("sequenceStep", "序列步长", 1, 1_000_000),
                    number("sequenceMax", "序列最大值", 1, 9_007_199_254_740_991L),
                    rows("segments", "标识分段", number("position", "位置", 1, 20), choice("segmentType", "分段类型", "LITERAL", "DATE", "SEQUENCE", "INPUT"),
                        text("value", "固定值或输入名", 128), number("width", "宽度", 1, 32), text("separatorBefore", "分隔符", 8))),
                form("P46_VALUES", "P46", "主数据字段整理", "仅根据明确提供的值做格式整理，禁止推测个人信息或业务事实。先勾选可选字段与需要整理的字段值；未知字段不能回填。",
                    AVAILABLE_FIELDS, rows("fields", "字段值", text("fieldCode", "字段编码", 128), text("fieldValue", "字段值", 4000)),
                    text("reason", "修改原因", 500)),
                form("P48_DOMAIN", "P48", "主题分层边界", "按业务范围描述主题边界，不改变负责人或上下级归属。",
                    text("domainName", "主题名称", 200), text("entityBoundary", "实体边界", 4000)),
                form("P48_MODEL", "P48", "通用模型字段", "设计维度、事实或复用模型的字段；不自动建立表或修改数据。",
                    text("name", "模型名称", 200),
                    rows("fieldRows", "模型字段", text("code", "字段编码", 64), text("name", "字段名称", 200),
                        text("dataType", "数据类型", 64), bool("required", "必填"))),
                form("P48_DEFINITION", "P48", "分层或关系定义", "生成分层准入要求或关系说明，关联对象和启用状态由人工选择。",
                    text("name", "名称", 200),
                    rows("definitionRows", "定义条目", text("name", "条目", 200), text("description", "说明", 1000))),
                form("P51_ENGINEERING", "P51", "模型工程设计说明", "根据用户明确提供的物理结构描述工程目标、命名约定和逆向核对事项；不声称读取了未提供的结构或已经创建模型。",
                    text("engineeringName", "工程名称", 200), text("description", "工程说明", 1000)),
                form("P59_RULE", "P59", "分类分级识别条件", "生成字段名、类型或已有标签的识别条件；分类、级别和确认决定由人工选择，不能把推测作为已确认分类。",
                    text("ruleName", "规则名称", 100), choice("resourceType", "资源类型", "DATABASE", "SCHEMA", "TABLE", "COLUMN"),
                    choice("conditionField", "匹配字段", "FIELD_NAME", "DATA_TYPE", "EXISTING_TAG"),
                    choice("conditionOperator", "匹配方式", "EQUALS", "CONTAINS", "PREFIX", "SUFFIX"), text("expectedValue", "匹配内容", 512)),
                form("P60_RESTRICTIONS", "P60", "访问范围条件", "仅建议当前已选资源上的行过滤条件，不选择主体、授权动作、用途或有效期。请勾选可选字段；值必须由用户明确提供。",
                    AVAILABLE_FIELDS,
                    text("policyName", "策略名称", 100),
                    rows("rowConditions", "行过滤条件", text("fieldRef", "字段引用", 512),
                        choice("operator", "条件", "EQUALS", "NOT_EQUALS", "IN", "NOT_IN", "IS_NULL", "IS_NOT_NULL"),
                        text("valueRef", "条件值", 512))),
                form("P61_MASK", "P61", "输出脱敏参数", "只建议原平台支持的遮盖或固定替换参数；保护字段、发布和生效需原流程。保留前后缀可能泄漏短值，应优先减少保留位数。",
                    text("policyName", "策略名称", 100), choice("strategyType", "处理方式", "MASK", "REPLACE"),
                    number("prefixKeep", "保留前缀", 0, 32), number("suffixKeep", "保留后缀", 0, 32),
                    text("maskCharacter", "遮盖字符", 1), text("replacement", "替换文本", 100)),
                StructuredFormulaAssist.form(),
                form("P66_SCHEDULE", "P66", "指标计算调度", "建议已有预设周期、资源与重试参数；不设置依赖ID或提交调度。",
                    choice("cronExpression", "计算周期", "0 0 2 * * ?", "0 0 6 * * ?", "0 0 2 ? * MON", "0 0 2 1 * ?"),
                    text("timeZone", "时区", 64), number("backfillMaxDays", "补算天数", 0, 366),
                    number("maxRetries", "重试次数", 0, 10), number("retryIntervalSeconds", "重试间隔秒", 1, 86_400),
                    choice("resourceProfile", "资源规格", "SMALL", "MEDIUM", "LARGE")),
                form("P66_CACHE", "P66", "计算物化与缓存", "建议刷新方式、缓存时长和结果限额；目标存储必须从原页面选择，不执行物化。",
                    choice("refreshStrategy", "刷新方式", "ON_SCHEDULE", "ON_DEMAND"), bool("cacheEnabled", "启用缓存"),
                    number("cacheTtlSeconds", "缓存秒数", 60, 604_800),
                    number("maxRows", "最多行数", 1, 100_000_000),
                    number("maxBytes", "最多字节", 1024, 10L * 1024 * 1024 * 1024)),
                form("P68_VIEW", "P68", "自助取数视图", "只使用勾选的可选字段设计展示、条件和排序；数据来源、共享对象与权限保持人工选择。",
                    AVAILABLE_FIELDS, text("viewName", "视图名称", 200), number("pageSize", "每页行数", 1, 1000),
                    rows("fields", "输出字段", text("fieldRef", "字段引用", 512), text("alias", "显示别名", 200)),
                    rows("filters", "过滤条件", text("fieldRef", "字段引用", 512),
                        choice("operator", "条件", "EQ", "NE", "GT", "GE", "LT", "LE", "IN", "NOT_IN", "IS_NULL", "IS_NOT_NULL"),
                        text("valuesText", "条件值（逗号分隔）", 500)),
                    rows("sorts", "排序", text("fieldRef", "字段引用", 512),
                        choice("direction", "方向", "ASC", "DESC"))),
                form("P71_PLAN", "P71", "数据集制作计划", "根据勾选的可选字段建议文本字段、主体字段和相似阈值。阈值单位为万分比；不声称已经完成去重或质量验证。",
                    AVAILABLE_FIELDS, text("textField", "比较文本字段", 128), text("subjectField", "主体字段", 128),
                    number("similarityBasisPoints", "相似阈值（万分比）", 1, 10_000)),
                form("P72_ANNOTATION", "P72", "样本标注候选", "只根据用户主动勾选的来源文本形成候选；问题答案必须有原文依据，不确定则澄清；标签只能取允许标签。不自动保存、提交或复核。",
                    context(text("sourceText", "来源文本", 12_000)), context(strings("allowedLabels", "允许标签", 200)),
                    context(choice("mode", "标注方式", "SINGLE", "MULTIPLE", "QUESTION_ANSWER")),
                    text("question", "问题", 4000), text("answer", "答案", 4000), text("context", "来源段落", 4000),
                    text("singleLabel", "单标签", 200), strings("labels", "多标签", 200)),
                form("P77_EXCHANGE", "P77", "数据交换计划", "建议任务名称、已有周期和时区；来源、执行与目标候选必须由用户从原页面选择，不创建任务或触发交换。",
                    text("name", "任务名称", 200), choice("frequency", "周期", "ONCE", "DAILY", "WEEKLY", "MONTHLY"),
                    text("timeZone", "时区", 64)));

    /**
     * Linear search over the catalog; an unknown id fails with a message distinct from the generic
     * candidate error.
     */
    Form require(String id) {
        return FORMS.stream().filter(form -> form.id().equals(id)).findFirst()
                .orElseThrow(() -> AiProviderDomainException.invalid("不支持的结构化表单辅助"));
    }

    /**
     * Checks only the form's own field schema; the cross-field and input-based rules are applied
     * only by candidate.
     */
    Map<String, Object> validate(Form form, Map<String, ?> raw) { return validate(form.fields(), raw); }

    /**
     * Builds a new map holding only the declared keys whose values passed their kind's check, in
     * the raw map's iteration order; ROWS children are checked by recursing with the child field
     * list.
     */
    private Map<String, Object> validate(List<Field> fields, Map<String, ?> raw) {
        // A missing map counts as an empty candidate rather than an error.
        if (raw == null) return Map.of();
        // Map keys are unique, so a map with more entries than declared fields must contain an
        // unknown key; this rejects it before any value is inspected.
        if (raw.size() > fields.size()) throw invalid();
        var allowed = new HashMap<String, Field>();
        fields.forEach(field -> allowed.put(field.key(), field));
        var values = new LinkedHashMap<String, Object>();
        for (var entry : raw.entrySet()) {
            var field = allowed.get(entry.getKey());
            if (field == null) throw invalid();
            Object value = entry.getValue();
            // Null values are dropped instead of stored, so a key with a null value is absent from
            // the result, which the row completeness check in candidate then treats as a missing
            // column.
            if (value == null) continue;
            switch (field.kind()) {
                case "TEXT" -> {
                    // Blank text passes on length alone; only non-blank text must also be accepted
                    // by the provider policy check.
                    if (!(value instanceof String text) || text.length() > field.maxLength()
                            || !text.isBlank() && AiProviderPolicy.output(text, field.maxLength()) == null) {
                        throw invalid();
                    }
                    values.put(field.key(), text);
                }
                case "ENUM" -> {
                    if (!(value instanceof String text) || !field.values().contains(text)) throw invalid();
                    values.put(field.key(), text);
                }
                case "BOOLEAN" -> {
                    if (!(value instanceof Boolean)) throw invalid();
                    values.put(field.key(), value);
                }
                case "INTEGER" -> {
                    if (!(value instanceof Number)) throw invalid();
                    try {
                        // Going through the decimal string accepts whole numbers of any Number
                        // type and rejects the rest: 7.0 becomes 7, 7.5 throws
                        // ArithmeticException, and a Double of 1e20 overflows long and also
                        // throws, all mapped to the generic error.
                        long number = new BigDecimal(value.toString()).longValueExact();
                        // The bounds are inclusive, and the domain exception thrown here is not
                        // caught by the catch below, so it propagates unchanged.
                        if (number < field.minimum() || number > field.maximum()) throw invalid();
                        values.put(field.key(), number);
                    } catch (ArithmeticException | NumberFormatException exception) {
                        throw invalid();
                    }
                }
                case "STRINGS", "VALUES" -> {
                    // VALUES lists may hold up to 100 items and STRINGS lists up to 50; blank
                    // items are rejected rather than skipped.
                    int limit = field.kind().equals("VALUES") ? 100 : 50;
                    if (!(value instanceof List<?> items) || items.size() > limit) throw invalid();
                    var cleaned = new ArrayList<String>();
                    for (var item : items) {
                        if (!(item instanceof String text) || text.isBlank()
                                || AiProviderPolicy.output(text, field.maxLength()) == null) throw invalid();
                        cleaned.add(text);
                    }
                    // Duplicate items are rejected: a set smaller than the list means two items
                    // were equal, as with ["a", "a"].
                    if (new HashSet<>(cleaned).size() != cleaned.size()) throw invalid();
                    values.put(field.key(), List.copyOf(cleaned));
                }
                case "ROWS" -> {
                    // Rows must be maps with String keys; they are copied into typed maps so the
                    // same recursive check applies to each row, and unknown columns in a row fail
                    // like unknown top-level keys.
                    if (!(value instanceof List<?> rows) || rows.size() > field.maxLength()) throw invalid();
                    var cleaned = new ArrayList<Map<String, Object>>();
                    for (var row : rows) {
                        if (!(row instanceof Map<?, ?> map)) throw invalid();
                        var typed = new LinkedHashMap<String, Object>();
                        for (var child : map.entrySet()) {
                            if (!(child.getKey() instanceof String key)) throw invalid();
                            typed.put(key, child.getValue());
                        }
                        cleaned.add(validate(field.fields(), typed));
                    }
                    values.put(field.key(), List.copyOf(cleaned));
                }
                default -> throw invalid();
            }
        }
        // The result and every nested row and list are unmodifiable, so later rules and callers
        // can read them without copying.
        return Collections.unmodifiableMap(values);
    }

    /**
     * input must not be null, since it is read further down for every form. Candidate values win
     * over input values where both can supply a field, as in the sequence bounds and panorama
     * nodes.
     */
    Map<String, Object> candidate(Form form, Map<String, ?> raw, Map<String, Object> input) {
        Map<String, Object> result = validate(form, raw);
        // Input-only fields describe the page context, so a candidate that tries to set any of
        // them is rejected outright.
        if (form.fields().stream().anyMatch(field -> field.inputOnly() && result.containsKey(field.key())))
            throw invalid();
        // Every generated row must be complete: each child column must be present and non-null,
        // because validate drops null values.
        for (var field : form.fields()) {
            if (field.inputOnly() || !field.kind().equals("ROWS")
                    || !(result.get(field.key()) instanceof List<?> rows)) continue;
            for (var row : rows)
                for (var child : field.fields()) if (!((Map<?, ?>) row).containsKey(child.key())) throw invalid();
        }
        // Segment positions must run 1, 2, 3 in row order; a list starting at 2 or containing
        // positions 1, 3 fails. The Long comparison works because validate stores integers as
        // Long.
        if (form.id().equals("P45_RULE")) {
            if (result.get("segments") instanceof List<?> rows) {
                long expectedPosition = 1;
                for (var row : rows) {
                    var map = (Map<?, ?>) row;
                    if (!Long.valueOf(expectedPosition++).equals(map.get("position"))) throw invalid();
                }
            }
            // The start and max bounds are each taken from the candidate when it sets them and
            // from the input otherwise; for example a candidate start of 100 with an input max of
            // 50 is rejected.
            Object start = result.containsKey("sequenceStart") ? result.get("sequenceStart") : input.get("sequenceStart");
            Object max = result.containsKey("sequenceMax") ? result.get("sequenceMax") : input.get("sequenceMax");
            if (start instanceof Number begin && max instanceof Number end && begin.longValue() > end.longValue()) throw invalid();
        }
        // Collects the selectable field codes from the raw input; with no availableFields input
        // the set stays empty, so any row that names a field is rejected.
        var available = new HashSet<String>();
        if (input.get("availableFields") instanceof List<?> fields) for (var item : fields)
            if (item instanceof Map<?, ?> field && field.get("code") instanceof String code) available.add(code);
        // Lists the row tables whose field references must come from the available codes;
        // P46_VALUES rows name the field in fieldCode, all others in fieldRef.
        for (String list : switch (form.id()) {
            case "P46_VALUES" -> List.of("fields");
            case "P60_RESTRICTIONS" -> List.of("rowConditions");
            case "P68_VIEW" -> List.of("fields", "filters", "sorts");
            default -> List.<String>of();
        }) if (result.get(list) instanceof List<?> rows) for (var row : rows) {
            var map = (Map<?, ?>) row;
            if (!(map.get(form.id().equals("P46_VALUES") ? "fieldCode" : "fieldRef") instanceof String code)
                    || !available.contains(code)) throw invalid();
        }
        // An empty text or subject field is allowed and means none was chosen; any other value
        // must be an available code.
        if (form.id().equals("P71_PLAN")) for (var key : List.of("textField", "subjectField")) {
            if (result.get(key) instanceof String code && !code.isEmpty() && !available.contains(code)) throw invalid();
        }
        if (form.id().equals("P72_ANNOTATION")) {
            // Any annotation output needs a non-blank source text and a chosen mode in the input;
            // an empty candidate skips this requirement.
            if (!result.isEmpty() && (!(input.get("sourceText") instanceof String source) || source.isBlank()
                    || !input.containsKey("mode"))) throw invalid();
            var labels = input.get("allowedLabels") instanceof List<?> values ? new HashSet<>(values) : Set.of();
            // A missing mode becomes the string "null", which matches no mode, so any label or
            // question-answer output is rejected.
            String mode = String.valueOf(input.get("mode"));
            if (result.containsKey("singleLabel") && (!mode.equals("SINGLE") || !labels.contains(result.get("singleLabel"))))
                throw invalid();
            if (result.get("labels") instanceof List<?> values && (!mode.equals("MULTIPLE") || !labels.containsAll(values)))
                throw invalid();
            if ((result.containsKey("question") || result.containsKey("answer") || result.containsKey("context"))
                    && !mode.equals("QUESTION_ANSWER")) throw invalid();
            // The context passage must appear verbatim in the input source text, so an answer's
            // supporting passage cannot be paraphrased.
            if (result.get("context") instanceof String context && !context.isBlank()
                    && !String.valueOf(input.get("sourceText")).contains(context)) throw invalid();
        }
        // Edge endpoints are checked only when the candidate contains edges, and both must match a
        // node id in the node set that is used.
        if (form.id().equals("P47_PANORAMA") && result.get("edges") instanceof List<?> edges) {
            // Nodes come from the candidate when it sets them and from the input otherwise, so
            // generated edges can also join nodes already on the page.
            Object candidateNodes = result.containsKey("nodes") ? result.get("nodes") : input.get("nodes");
            var ids = new HashSet<Object>();
            if (candidateNodes instanceof List<?> nodes) for (var node : nodes) {
                Object id = ((Map<?, ?>) node).get("id");
                // Node ids must be non-blank and unique; a second node with the id "a" fails here
                // before any edge is checked.
                if (!(id instanceof String text) || text.isBlank() || !ids.add(id)) throw invalid();
            }
            for (var edge : edges) {
                var map = (Map<?, ?>) edge;
                if (!ids.contains(map.get("source")) || !ids.contains(map.get("target"))) throw invalid();
            }
        }
        // Forms with further rules hand the validated result and the input to their own assist
        // class, which runs only after every check above has passed.
        if (form.id().equals("P66_FORMULA")) StructuredFormulaAssist.validate(result, input);
        if (form.pageId().equals("P38")) StructuredDataElementAssist.validate(form.id(), result, input);
        return result;
    }

    /**
     * One shared message for every failure, so callers cannot tell which rule rejected a
     * candidate.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("候选不符合当前表单字段限制，请移除未知字段、凭据或过长内容");
    }

}
