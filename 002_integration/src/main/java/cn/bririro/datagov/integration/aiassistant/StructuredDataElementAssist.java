/*
 * Defines the three P38 form descriptors (data element structure, value constraints and naming
 * standards) and checks a model candidate against cross-field rules that a per-field schema cannot
 * express. The descriptors are built from the small text, choice, rows and order field factories.
 * validate picks a branch by form id, and a branch runs only when its field is present in the
 * candidate as a list. Every broken rule throws the exception built by invalid(). The helpers
 * string, integer and decimal parse cells strictly, so a missing or non-string cell fails as well.
 * type and compatible record which storage specs and constraint kinds each data type allows.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

final class StructuredDataElementAssist {

    /**
     * The same list serves as the element dataType choice, the constraint elementType choice, and
     * the membership test in validate and type, so adding a type here changes all four.
     */
    private static final String[] TYPES =
            {"STRING", "INTEGER", "DECIMAL", "BOOLEAN", "DATE", "DATETIME", "BINARY"};

    /**
     * TEXT field capped at max characters, with no options, no child fields and no numeric bounds.
     */
    private static StructuredFormAssistCatalog.Field text(
            String key, String label, int max) {
        return new StructuredFormAssistCatalog.Field(
                key, label, "TEXT", max, List.of(), List.of(), null, null, false);
    }

    /**
     * ENUM field whose allowed values are exactly the given strings, in order; the length cap is
     * fixed at 128.
     */
    private static StructuredFormAssistCatalog.Field choice(
            String key,
            String label,
            String... values) {
        return new StructuredFormAssistCatalog.Field(
                key, label, "ENUM", 128, List.of(values), List.of(), null, null,
                false);
    }

    /**
     * ROWS field holding at most max rows, each shaped by the given child fields.
     */
    private static StructuredFormAssistCatalog.Field rows(
            String key,
            String label,
            int max,
            StructuredFormAssistCatalog.Field... fields) {
        return new StructuredFormAssistCatalog.Field(
                key, label, "ROWS", max, List.of(), List.of(fields), null, null,
                false);
    }

    /**
     * Integer sortOrder bounded from 0 to 9999 by the two Long bounds; the length slot is 0
     * because the bounds apply instead.
     */
    private static StructuredFormAssistCatalog.Field order() {
        return new StructuredFormAssistCatalog.Field(
                "sortOrder", "排序", "INTEGER", 0, List.of(), List.of(), 0L,
                9999L, false);
    }

    /**
     * The four type cells sit in one ROWS field capped at one row so that they are accepted or
     * rejected together; validate requires exactly one row whenever the field is present.
     */
    static StructuredFormAssistCatalog.Form elementForm() {
        return new StructuredFormAssistCatalog.Form(
                "P38_ELEMENT", "P38", "数据元结构",
                "名称、定义和计量单位可逐项采纳。类型、长度、精度和小数位作为一个整体核对；"
                        + "数值填写十进制整数字符串，不适用或未设置项留空。"
                        + "DECIMAL必须指定精度和小数位，不能同时指定长度。候选不改变"
                        + "数据元编码、状态、引用或保存业务对象。",
                List.of(
                        text("elementName", "数据元名称", 128),
                        text("definition", "定义", 2000),
                        text("measurementUnit", "计量单位", 64),
                        rows("typeDefinition", "类型与存储规格", 1,
                                choice("dataType", "类型", TYPES),
                                text("dataLength", "长度（未设置留空）", 8),
                                text("precisionValue", "精度（不适用留空）", 2),
                                text("scaleValue", "小数位（不适用留空）", 2))));
    }

    /**
     * The six-row cap matches the six constraint kinds, and validate allows at most one row per
     * kind. The leading empty option in the date, address and format choices lets rows of other
     * kinds leave those cells blank.
     */
    static StructuredFormAssistCatalog.Form constraintForm() {
        return new StructuredFormAssistCatalog.Form(
                "P38_CONSTRAINTS", "P38", "数据元值域与格式",
                "先勾选当前表单声明的数据类型。只建议该类型适用的约束；ENUM值必须来自"
                        + "用户提供的词表或要求，不能创造权威代码。每种约束最多一条，"
                        + "非本类型使用的行字段必须留空，enumValues填空数组。候选只回填"
                        + "维护表单，不证明实际数据已符合约束。",
                List.of(
                        new StructuredFormAssistCatalog.Field(
                                "elementType", "当前表单数据类型（仅作参考）",
                                "ENUM", 32, List.of(TYPES), List.of(), null, null,
                                true),
                        rows("constraints", "约束集合", 6,
                        choice("constraintType", "约束类型", "ENUM", "RANGE", "REGEX",
                                "DATE", "ADDRESS", "FORMAT"),
                        new StructuredFormAssistCatalog.Field(
                                "enumValues", "枚举值（至多100项）", "VALUES", 128,
                                List.of(), List.of(), null, null, false),
                        text("minimumValue", "最小值", 64),
                        text("maximumValue", "最大值", 64),
                        text("regexPattern", "正则表达式", 256),
                        choice("dateFormat", "日期格式", "", "ISO_DATE",
                                "ISO_DATE_TIME", "YYYYMMDD"),
                        choice("addressLevel", "地址级别", "", "COUNTRY", "PROVINCE",
                                "CITY", "DISTRICT", "STREET"),
                        choice("formatCode", "格式", "", "DIGITS", "ALPHANUMERIC",
                                "EMAIL", "UPPER_SNAKE", "LOWER_CAMEL"), order())));
    }

    /**
     * The four-row cap matches the four objectType values, and validate rejects a repeated
     * objectType.
     */
    static StructuredFormAssistCatalog.Form namingForm() {
        return new StructuredFormAssistCatalog.Form(
                "P38_NAMING", "P38", "数据元命名标准",
                "每种对象最多一条；前后缀仅英文、数字、下划线。模板必须包含"
                        + "{name}，只能额外使用{prefix}/{suffix}及英文数字下划线点连字符。"
                        + "不生成外部对象ID或创建物理字段。",
                List.of(rows("namingStandards", "命名标准集合", 4,
                        choice("objectType", "对象类型", "TABLE", "FIELD", "API",
                                "FILE"), text("prefix", "前缀", 32),
                        text("suffix", "后缀", 32), choice("separator", "分隔符",
                                "NONE", "UNDERSCORE", "HYPHEN", "DOT"),
                        choice("caseRule", "大小写", "UPPER", "LOWER", "PRESERVE"),
                        text("template", "模板", 128), order())));
    }

    /**
     * The id selects the rule set, and any other id passes without checks. input is the user's own
     * form values, and only the constraints branch reads it.
     */
    static void validate(
            String id,
            Map<String, Object> candidate,
            Map<String, Object> input) {
        if ("P38_ELEMENT".equals(id)) {
            // A name or definition is checked only when the candidate sets it, so leaving either
            // out passes while a blank value fails.
            for (String key : List.of("elementName", "definition")) {
                if (candidate.containsKey(key)
                        && String.valueOf(candidate.get(key)).isBlank()) {
                    throw invalid();
                }
            }
            // The single row's type, length, precision and scale are checked together by type.
            if (candidate.get("typeDefinition") instanceof List<?> rows) {
                if (rows.size() != 1) {
                    throw invalid();
                }
                type((Map<?, ?>) rows.getFirst());
            }
        }
        if ("P38_CONSTRAINTS".equals(id)
                && candidate.get("constraints") instanceof List<?> rows) {
            // The data type comes from the user's input, not the candidate. A missing value
            // becomes "" and fails the TYPES check.
            String type = Objects.toString(input.get("elementType"), "");
            if (!List.of(TYPES).contains(type)) {
                throw invalid();
            }
            // HashSet.add returns false for a kind already seen, so two RANGE rows, for example,
            // are rejected.
            HashSet<String> values = new HashSet<>();
            for (Object item : rows) {
                Map<?, ?> row = (Map<?, ?>) item;
                String kind = string(row, "constraintType");
                if (!values.add(kind) || !compatible(type, kind)) {
                    throw invalid();
                }
                // used names the cells that this kind may fill. Unknown kinds cannot reach here,
                // because compatible returns false for them.
                Set<String> used = switch (kind) {
                    case "ENUM" -> Set.of("enumValues");
                    case "RANGE" -> Set.of("minimumValue", "maximumValue");
                    case "REGEX" -> Set.of("regexPattern");
                    case "DATE" -> Set.of("dateFormat");
                    case "ADDRESS" -> Set.of("addressLevel");
                    case "FORMAT" -> Set.of("formatCode");
                    default -> throw invalid();
                };
                // Every cell outside used must be an empty string, and string() also fails when a
                // cell is missing or not a String.
                for (String key : List.of(
                        "minimumValue", "maximumValue", "regexPattern",
                        "dateFormat", "addressLevel", "formatCode")) {
                    if (!used.contains(key) && !string(row, key).isEmpty()) {
                        throw invalid();
                    }
                }
                // Every row must carry an enumValues list, and it may hold items only in an ENUM
                // row.
                List<?> enums = (List<?>) row.get("enumValues");
                if (!"ENUM".equals(kind) && !enums.isEmpty()) {
                    throw invalid();
                }
                switch (kind) {
                    case "ENUM" -> {
                        if (enums.isEmpty()) {
                            throw invalid();
                        }
                        HashSet<String> members = new HashSet<>();
                        for (Object raw : enums) {
                            // Values are compared after trimming, so "a" and " a " count as
                            // duplicates, and each item must be a String.
                            String value = ((String) raw).trim();
                            if (value.isEmpty() || value.contains("\n")
                                    || value.contains("\r")
                                    || !members.add(value)) {
                                throw invalid();
                            }
                            // For BOOLEAN only the lowercase words true and false are accepted.
                            if ("BOOLEAN".equals(type)
                                    && !Set.of("true", "false").contains(value)) {
                                throw invalid();
                            }
                            // Numeric types require decimal syntax, and INTEGER also requires a
                            // whole value: "1.0" passes because its fraction is zero, while "1.5"
                            // fails.
                            if (Set.of("INTEGER", "DECIMAL").contains(type)) {
                                BigDecimal number = decimal(value);
                                if ("INTEGER".equals(type)) {
                                    try {
                                        number.toBigIntegerExact();
                                    } catch (ArithmeticException exception) {
                                        throw invalid();
                                    }
                                }
                            }
                        }
                    }
                    case "RANGE" -> {
                        // Both bounds are required because decimal rejects an empty string. Equal
                        // bounds pass; min 5 with max 3 fails.
                        BigDecimal min = decimal(string(row, "minimumValue"));
                        BigDecimal max = decimal(string(row, "maximumValue"));
                        if (min.compareTo(max) > 0) {
                            throw invalid();
                        }
                        if ("INTEGER".equals(type)) {
                            try {
                                min.toBigIntegerExact();
                                max.toBigIntegerExact();
                            } catch (ArithmeticException exception) {
                                throw invalid();
                            }
                        }
                    }
                    // The pattern must be non-blank, free of the blocked constructs and
                    // compilable.
                    case "REGEX" -> regex(string(row, "regexPattern"));
                    case "DATE", "ADDRESS", "FORMAT" -> {
                        // Each of these kinds has exactly one cell in used, so iterator().next()
                        // fetches that cell, which must not be empty.
                        if (string(row, used.iterator().next()).isEmpty()) {
                            throw invalid();
                        }
                    }
                    default -> throw invalid();
                }
            }
        }
        if ("P38_NAMING".equals(id)
                && candidate.get("namingStandards") instanceof List<?> rows) {
            HashSet<String> types = new HashSet<>();
            for (Object item : rows) {
                Map<?, ?> row = (Map<?, ?>) item;
                // objectType must not repeat. Prefix and suffix may be empty but may contain only
                // ASCII letters, digits and underscores.
                if (!types.add(string(row, "objectType"))
                        || !string(row, "prefix").matches("[A-Za-z0-9_]*")
                        || !string(row, "suffix").matches("[A-Za-z0-9_]*")) {
                    throw invalid();
                }
                String template = string(row, "template");
                // Placeholders are removed first and the remainder is then matched.
                // "{prefix}_{name}.v1" leaves "_.v1" and passes, while "{name}/x" or any other
                // brace fails.
                if (!template.contains("{name}")
                        || !template.replace("{name}", "")
                                .replace("{prefix}", "")
                                .replace("{suffix}", "")
                                .matches("[A-Za-z0-9_.-]*")) {
                    throw invalid();
                }
            }
        }
    }

    /**
     * An empty length, precision or scale cell parses to null, meaning not set.
     */
    private static void type(Map<?, ?> row) {
        String type = string(row, "dataType");
        Integer length = integer(string(row, "dataLength"));
        Integer precision = integer(string(row, "precisionValue"));
        Integer scale = integer(string(row, "scaleValue"));
        switch (type) {
            case "STRING" -> {
                // STRING may set only a length, from 1 to 65535; a length of 0 fails.
                if (precision != null || scale != null
                        || (length != null && (length < 1 || length > 65535))) {
                    throw invalid();
                }
            }
            case "BINARY" -> {
                // BINARY may set only a length, from 1 to 16777216.
                if (precision != null || scale != null
                        || (length != null
                        && (length < 1 || length > 16777216))) {
                    throw invalid();
                }
            }
            case "DECIMAL" -> {
                // DECIMAL needs precision 1–38 and scale 0–precision and no length: precision 10
                // with scale 2 passes, scale 12 fails.
                if (length != null || precision == null || scale == null
                        || precision < 1 || precision > 38 || scale < 0
                        || scale > precision) {
                    throw invalid();
                }
            }
            default -> {
                // The remaining known types take no specs at all, and a type outside TYPES fails
                // here.
                if (!List.of(TYPES).contains(type) || length != null
                        || precision != null || scale != null) {
                    throw invalid();
                }
            }
        }
    }

    /**
     * Empty means unset. Otherwise the value must be 1 to 8 digits, so at most 99999999, which
     * always fits in an int; leading zeros are allowed.
     */
    private static Integer integer(String value) {
        if (value.isEmpty()) {
            return null;
        }
        if (!value.matches("[0-9]{1,8}")) {
            throw invalid();
        }
        return Integer.valueOf(value);
    }

    /**
     * Accepts an optional minus sign, no leading zeros and an optional fraction, up to 128
     * characters. "-0.5" passes, while "+1", ".5", "01" and "1e3" fail.
     */
    private static BigDecimal decimal(String value) {
        if (value.length() > 128
                || !value.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?")) {
            throw invalid();
        }
        return new BigDecimal(value);
    }

    /**
     * Maps each constraint kind to the data types it may apply to; any other kind is incompatible.
     */
    private static boolean compatible(String type, String constraint) {
        return switch (constraint) {
            case "ENUM" -> !"BINARY".equals(type);
            case "RANGE" -> Set.of("INTEGER", "DECIMAL").contains(type);
            case "DATE" -> Set.of("STRING", "DATE", "DATETIME").contains(type);
            case "REGEX", "ADDRESS", "FORMAT" -> "STRING".equals(type);
            default -> false;
        };
    }

    private static void regex(String value) {
        // 拒绝易导致回溯爆炸的嵌套量词结构及反向引用。
        String compact = value.replace(" ", "");
        if (value.isBlank() || List.of("(?", ".*.*", ".+.+", ")+", ")*", "){")
                .stream().anyMatch(compact::contains)) {
            throw invalid();
        }
        // Backreferences \1 to \9 are searched in the space-free text.
        for (int group = 1; group <= 9; group++) {
            if (compact.contains("\\" + group)) {
                throw invalid();
            }
        }
        try {
            // Any runtime exception from compilation, such as a syntax error, is reported as the
            // shared invalid error.
            Pattern.compile(value);
        } catch (RuntimeException exception) {
            throw invalid();
        }
    }

    /**
     * A missing key or a non-String value throws invalid, so every cell read through here must be
     * present as a String.
     */
    private static String string(Map<?, ?> row, String key) {
        Object value = row.get(key);
        if (value instanceof String text) {
            return text;
        }
        throw invalid();
    }

    /**
     * Returned rather than thrown, so callers write throw invalid(). Every rule shares this one
     * message, so the response does not say which check failed.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid(
                "数据元候选的类型、规格、约束或命名组合无效，请核对当前表单");
    }

    private StructuredDataElementAssist() {
    }
}
