/*
 * Checks BI draft content for the four BI types: first against that type's section of the bundled
 * bi-draft-schema.json, then against cross-field rules the schema cannot express. validate is the
 * entry point. It hands the spec to the shared node validator, then runs type-specific checks
 * inline and through the period, relative-window and range policies, with scopes and containers
 * handling report and screen layouts. Every failure goes through invalid, which throws a domain
 * exception, so the first broken rule stops validation. The complete flag separates finished
 * drafts from partial ones, and many rules fire only when complete is true or when the relevant
 * key is already present.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.io.ClassPathResource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** Validates BI draft specs against the bundled schema and cross-field rules. */
final class AiBiDraftCatalog {

    /**
     * Only these types are validated; validate returns without any check for any other type.
     */
    static final Set<String> TYPES = Set.of("BI_DATASET", "BI_CHART", "BI_REPORT", "BI_SCREEN");

    /**
     * Reads and parses the classpath schema on every call and returns the subtree keyed by the BI
     * type. An unknown type is a domain error, while an unreadable resource becomes an
     * IllegalStateException.
     */
    static JsonNode schema(ObjectMapper objectMapper, String type) {
        try (InputStream inputStream = new ClassPathResource("bi-draft-schema.json").getInputStream()) {
            JsonNode value = objectMapper.readTree(inputStream).path(type);
            if (value.isMissingNode()) {
                throw AiProviderDomainException.invalid("BI类型未注册");
            }
            return value;
        } catch (IOException exception) {
            throw new IllegalStateException("BI draft schema unavailable", exception);
        }
    }

    static void validate(ObjectMapper objectMapper, String type, JsonNode content, boolean complete) {
        if (!TYPES.contains(type)) {
            return;
        }
        JsonNode spec = content.path("spec");
        AiEngineeringDraftCatalog.validateNode(schema(objectMapper, type), spec, complete, "BI配置", 0);
        // The cross-field rules below all read object fields, so a spec that is missing or is not
        // an object stops after the schema pass.
        if (!spec.isObject()) {
            return;
        }
        if (type.equals("BI_DATASET")) {
            AiBiPeriodComparisonPolicy.validate(spec, complete);
        }
        if (type.equals("BI_DATASET")) {
            AiBiRelativeWindowPolicy.validate(spec, complete);
        }
        if (type.equals("BI_REPORT") || type.equals("BI_SCREEN")) {
            scopes(spec, complete);
            containers(spec, complete);
            AiBiRangePolicy.validate(spec, complete);
        }
        // Most chart rules skip when chartType is blank, so a partial draft without a type can
        // still carry encoding and style settings.
        if (type.equals("BI_CHART")) {
            String chart = spec.path("chartType").asText();
            JsonNode encoding = spec.path("encoding");
            if (spec.path("style").has("grid") && !chart.isBlank()
                    && !Set.of("BAR", "HORIZONTAL_BAR", "STACKED_BAR", "LINE", "AREA", "COMBO", "SCATTER")
                    .contains(chart)) {
                invalid("绘图区网格只适用于有坐标轴的图表");
            }
            // A calendar axis is limited to LINE or AREA, and a complete draft must also bind an x
            // field.
            if (spec.has("calendarAxis")) {
                if (!chart.isBlank() && !Set.of("LINE", "AREA").contains(chart)) {
                    invalid("日期轴仅支持折线图或面积图");
                }
                if (complete && encoding.path("x").asText().isBlank()) {
                    invalid("日期轴需先绑定真实DATE输出字段");
                }
            }
            if (!chart.isBlank() && !chart.equals("SCATTER")
                    && (encoding.has("size") || spec.path("style").has("maxSymbolSize"))) {
                invalid("大小映射只适用于散点图");
            }
            // Each tooltip entry must be a unique identifier of 1 to 128 characters starting with
            // a letter or underscore; ["sales","sales"] fails on the second add.
            if (encoding.path("tooltip").isArray()) {
                HashSet<String> fields = new HashSet<>();
                for (JsonNode field : encoding.path("tooltip")) {
                    if (!fields.add(field.asText()) || !field.asText().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) {
                        invalid("提示字段必须有效且不能重复");
                    }
                }
            }
            if (!chart.isBlank() && encoding.path("series").isTextual()
                    && !encoding.path("series").asText().isBlank()
                    && !Set.of("PIVOT", "BAR", "HORIZONTAL_BAR", "STACKED_BAR", "LINE", "AREA", "COMBO",
                    "SCATTER").contains(chart)) {
                invalid("当前图表类型不支持系列分组");
            }
            JsonNode comparison = spec.path("comparison");
            // An empty comparison object is treated as absent.
            if (comparison.isObject() && !comparison.isEmpty()) {
                if (!chart.isBlank() && !chart.equals("KPI")) {
                    invalid("指标对比仅适用于指标卡");
                }
                for (String slot : List.of("baseline", "target")) {
                    JsonNode field = comparison.path(slot + "Field");
                    // A textual field makes the last test false, so this only fails complete
                    // drafts that give a label without a text field.
                    if ((complete || field.isTextual()) && comparison.has(slot + "Label") && !field.isTextual()) {
                        invalid("对比名称需绑定输出字段");
                    }
                    // A comparison field also fails when y holds exactly one measure and the field
                    // names that same measure, e.g. y ["sales"] with baselineField "sales".
                    if (field.isTextual() && (!field.asText().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")
                            || encoding.path("y").isArray() && encoding.path("y").size() == 1
                            && field.asText().equals(encoding.path("y").get(0).asText()))) {
                        invalid("对比字段必须为不同的数值输出字段");
                    }
                }
            }
        }
        if (type.equals("BI_DATASET") && spec.path("query").has("timeBucket")) {
            JsonNode query = spec.path("query");
            String field = query.path("timeBucket").path("field").asText();
            JsonNode bucket = query.path("timeBucket");
            boolean fiscal = bucket.path("unit").asText().startsWith("FISCAL_");
            // Fiscal units need an integer start month from 1 to 12 once the draft is complete or
            // the month is given, and non-fiscal units must not carry one. FISCAL_YEAR with 13
            // fails, MONTH with 4 fails, and FISCAL_YEAR without a month passes only while
            // incomplete.
            if (fiscal && (complete || bucket.has("fiscalStartMonth"))
                    && (!bucket.path("fiscalStartMonth").isIntegralNumber()
                    || bucket.path("fiscalStartMonth").asInt() < 1
                    || bucket.path("fiscalStartMonth").asInt() > 12)
                    || !fiscal && bucket.has("fiscalStartMonth")) {
                invalid("仅财政时间桶需要明确的财政起始月份1至12");
            }
            if (query.path("pivotTotals").asBoolean(false) || query.has("categoryRemainder")) {
                invalid("日期时间桶暂不能与透视汇总或其他分类混用");
            }
            if ((complete || !field.isBlank()) && !field.matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) {
                invalid("时间桶需要真实DATE字段");
            }
            // The bucket field must also be listed among the dimensions, compared as text. A blank
            // field skips this test, since the pattern check above already covers complete drafts.
            if (complete || query.has("dimensions")) {
                boolean found = false;
                for (JsonNode dimension : query.path("dimensions")) {
                    found = found || dimension.asText().equals(field);
                }
                if (!found && !field.isBlank()) {
                    invalid("时间桶字段必须是已选分组维度");
                }
            }
            // A missing or empty measures node counts as empty here, so a complete draft needs at
            // least one measure.
            if ((complete || query.has("measures")) && query.path("measures").isEmpty()) {
                invalid("时间桶需要来源聚合度量");
            }
        }
        if (type.equals("BI_DATASET") && spec.path("query").has("categoryRemainder")) {
            JsonNode query = spec.path("query");
            JsonNode c = query.path("categoryRemainder");
            // Any sort entry conflicts, since size counts the array elements.
            if (query.path("pivotTotals").asBoolean(false) || query.path("sort").size() > 0) {
                invalid("其他分类不能与透视汇总或自定义排序混用");
            }
            if ((complete || query.has("dimensions")) && query.path("dimensions").size() != 1
                    || (complete || query.has("measures")) && query.path("measures").size() != 1) {
                invalid("其他分类需要一个维度和一个聚合度量");
            }
            // The limit must leave room for the top categories plus one more row: top 5 needs a
            // limit of 6 or more, so a limit of 5 fails.
            if (spec.has("limit") && c.has("top")
                    && spec.path("limit").asInt() < c.path("top").asInt() + 1) {
                invalid("结果行数上限须至少为前N类数量加1");
            }
            // Dimensions and measure aliases may not use the reserved category level name,
            // compared case-insensitively.
            for (JsonNode dimension : query.path("dimensions")) {
                if (dimension.asText().equalsIgnoreCase("__aixun_category_level")) {
                    invalid("字段使用了分类内部保留名");
                }
            }
            for (JsonNode measure : query.path("measures")) {
                if (measure.path("alias").asText().equalsIgnoreCase("__aixun_category_level")) {
                    invalid("字段使用了分类内部保留名");
                }
            }
        }
        if (type.equals("BI_DATASET") && spec.path("query").path("pivotTotals").asBoolean(false)) {
            JsonNode query = spec.path("query");
            // On a partial draft, both lists must be present before the counts are enforced.
            if ((complete || query.has("dimensions") && query.has("measures"))
                    && (query.path("dimensions").size() != 2 || query.path("measures").size() != 1)) {
                invalid("透视汇总需两个维度和一个度量");
            }
        }
        if (type.equals("BI_CHART") && spec.has("axes")) {
            JsonNode axes = spec.path("axes");
            String chart = spec.path("chartType").asText();
            JsonNode ys = spec.path("encoding").path("y");
            if (!chart.isBlank() && !Set.of("BAR", "HORIZONTAL_BAR", "STACKED_BAR", "LINE", "AREA", "COMBO",
                    "SCATTER").contains(chart)) {
                invalid("当前类型不使用坐标轴");
            }
            // Right-axis fields must be distinct; a repeated add into the set is reported as a
            // duplicate.
            if (axes.has("rightFields")) {
                HashSet<String> right = new HashSet<>();
                for (JsonNode field : axes.path("rightFields")) {
                    if (!right.add(field.asText())) {
                        invalid("右轴字段重复");
                    }
                }
                if (!right.isEmpty()) {
                    if (!chart.isBlank() && !Set.of("BAR", "HORIZONTAL_BAR", "LINE", "COMBO", "SCATTER")
                            .contains(chart)) {
                        invalid("当前类型不支持双轴");
                    }
                    if (ys.isArray()) {
                        HashSet<String> fields = new HashSet<>();
                        ys.forEach(field -> fields.add(field.asText()));
                        // Right fields must be a subset of y and must not cover all of it, which
                        // leaves at least one left-axis measure. For example, y ["sales","profit"]
                        // with right ["profit"] passes, while right ["sales","profit"] fails.
                        if (!fields.containsAll(right) || right.containsAll(fields)) {
                            invalid("两侧坐标轴必须分别绑定已有度量");
                        }
                    }
                }
                // On complete drafts, a right axis config and a non-empty rightFields list must
                // appear together.
                if (complete && axes.has("right") != !right.isEmpty()) {
                    invalid("右轴配置和字段必须一并设置");
                }
            }
            for (String side : List.of("left", "right")) {
                JsonNode axis = axes.path(side);
                if (!axis.isObject()) {
                    continue;
                }
                JsonNode min = axis.path("min");
                JsonNode max = axis.path("max");
                // Bounds must be strictly ascending. A zero baseline requires min at most 0 and
                // max at least 0, so min 10 with zeroBaseline true fails.
                if (min.isNumber() && max.isNumber() && min.doubleValue() >= max.doubleValue()) {
                    invalid("坐标范围顺序无效");
                }
                if (axis.path("zeroBaseline").asBoolean(false) && (min.isNumber()
                        && min.doubleValue() > 0 || max.isNumber() && max.doubleValue() < 0)) {
                    invalid("零基线不在坐标范围内");
                }
            }
        }
    }

    /**
     * Always throws, which lets callers dereference values after a failed check, as scopes does
     * with a null parent.
     */
    private static void invalid(String message) {
        throw AiProviderDomainException.invalid(message);
    }

    /**
     * Checks report and screen filter scopes against the pages and chart widgets declared in the
     * spec, and checks cascading filters against their parents.
     */
    private static void scopes(JsonNode spec, boolean complete) {
        JsonNode filters = spec.path("filters");
        if (!filters.isArray()) {
            return;
        }
        HashSet<String> pages = new HashSet<>();
        HashMap<String, String> widgets = new HashMap<>();
        // Maps each CHART widget id to its page id, so a widget-scoped filter can be tied to the
        // page it names.
        if (spec.path("pages").isArray()) {
            for (JsonNode page : spec.path("pages")) {
                pages.add(page.path("id").asText());
                for (JsonNode widget : page.path("widgets")) {
                    if (widget.path("type").asText().equals("CHART")) {
                        widgets.put(widget.path("id").asText(), page.path("id").asText());
                    }
                }
            }
        }
        HashMap<String, JsonNode> parents = new HashMap<>();
        for (JsonNode filter : filters) {
            JsonNode scope = filter.path("scope");
            // A scope without a kind is treated as GLOBAL.
            String kind = scope.path("kind").asText("GLOBAL");
            String pageId = scope.path("pageId").asText();
            String widgetId = scope.path("widgetId").asText();
            if (scope.isObject() && !kind.isBlank()) {
                if ((kind.equals("GLOBAL") && (scope.has("pageId") || scope.has("widgetId")))
                        || (kind.equals("PAGE") && scope.has("widgetId"))) {
                    invalid("参数作用域标识与类型不一致");
                }
                if (complete && !kind.equals("GLOBAL") && (pageId.isBlank() || !pages.contains(pageId))) {
                    invalid("参数作用域页面不存在");
                }
                if (complete && kind.equals("WIDGET") && (widgetId.isBlank()
                        || !pageId.equals(widgets.get(widgetId)))) {
                    invalid("组件参数必须引用所在页面的图表组件");
                }
            }
            String parentId = filter.path("parentId").asText();
            // parents is filled only after a filter is checked, so a parent must appear earlier in
            // the list and a filter cannot name itself.
            if (complete && !parentId.isBlank()) {
                JsonNode parent = parents.get(parentId);
                if (parent == null) {
                    invalid("级联上级必须位于当前参数之前");
                }
                String pk = parent.path("kind").asText("GLOBAL");
                // A GLOBAL parent covers every child. A PAGE parent needs a non-global child on
                // the same page, and a WIDGET parent needs a WIDGET child on the same page with
                // the same widget id.
                if (!pk.equals("GLOBAL") && (kind.equals("GLOBAL")
                        || !parent.path("pageId").asText().equals(pageId)
                        || (pk.equals("WIDGET") && (!kind.equals("WIDGET")
                        || !parent.path("widgetId").asText().equals(widgetId))))) {
                    invalid("级联上级作用域必须覆盖子级");
                }
            }
            // Stores the scope rather than the whole filter, so the parent lookups above read
            // kind, pageId and widgetId directly.
            parents.put(filter.path("id").asText(), scope);
        }
    }

    /**
     * Validates widget nesting page by page. Ids must be unique within a page, containers cannot
     * rotate, and each parentId chain must stay on the page, avoid cycles and go at most four
     * levels up.
     */
    private static void containers(JsonNode spec, boolean complete) {
        for (JsonNode page : spec.path("pages")) {
            HashMap<String, JsonNode> widgets = new HashMap<>();
            for (JsonNode widget : page.path("widgets")) {
                String id = widget.path("id").asText();
                if (!id.isBlank() && widgets.putIfAbsent(id, widget) != null) {
                    invalid("组件标识重复");
                }
            }
            for (JsonNode widget : page.path("widgets")) {
                if (widget.path("type").asText().equals("CONTAINER")
                        && widget.path("rotation").asDouble(0) != 0) {
                    invalid("容器不支持旋转");
                }
                // The walk starts with the widget's own id in seen, so a chain that returns to it
                // is caught as a cycle.
                HashSet<String> seen = new HashSet<>();
                seen.add(widget.path("id").asText());
                int depth = 0;
                JsonNode current = widget;
                while (current.has("parentId")) {
                    String parentId = current.path("parentId").asText();
                    if (!parentId.matches("[A-Za-z0-9_-]{1,100}")) {
                        invalid("上级容器标识无效");
                    }
                    // depth counts ancestors, so a fifth parent in the chain fails, as does any
                    // repeated id.
                    if (!seen.add(parentId) || ++depth > 4) {
                        invalid("容器不能循环引用且最多四层嵌套");
                    }
                    // Parents are looked up only among this page's widgets, so a parent on another
                    // page counts as missing.
                    current = widgets.get(parentId);
                    if (current == null) {
                        // A missing parent fails only complete drafts; on partial drafts the walk
                        // of this chain simply stops.
                        if (complete) {
                            invalid("上级容器不存在");
                        }
                        break;
                    }
                    String type = current.path("type").asText();
                    // A parent with a blank type is allowed; only a different declared type fails.
                    if (!type.isBlank() && !type.equals("CONTAINER")) {
                        invalid("上级组件必须为容器");
                    }
                }
            }
        }
    }

    private AiBiDraftCatalog() {
    }
}
