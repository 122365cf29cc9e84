// Stand-in for the governance API's shared contract of workbench rule constraints, called members only.
package cn.bririro.datagov.governance.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * How a published constraint reads against a tool's form. A constraint names the tools it applies to, one field
 * path of those tools (dotted, "[*]" for each array item) and an operator:
 * REQUIRED (a value must be given, checked on complete content only), MAX_LENGTH (values[0]: the longest text),
 * PATTERN (values[0]: a regular expression each value matches whole), ALLOWED (each value is one of values) and
 * FORBIDDEN (no value contains one of values, ignoring case).
 */
public final class WorkbenchRuleContract {
    private static final Set<String> OPERATORS = Set.of("REQUIRED", "MAX_LENGTH", "PATTERN", "ALLOWED", "FORBIDDEN");

    private WorkbenchRuleContract() {}

    public record Tool(String type, String risk, List<Field> fields) implements Serializable {}

    public record Field(String path, String kind, List<String> options) implements Serializable {}

    public record Issue(String field, String message) implements Serializable {}

    /**
     * The constraint in its canonical form (operator upper case, tools sorted without repeats), or an
     * IllegalArgumentException when it does not fit the registered tools: an unknown tool or operator, a field
     * one of its tools lacks, values the operator cannot use, or ALLOWED values outside a SELECT field's options.
     */
    public static WorkbenchRulesDirectory.Constraint normalize(WorkbenchRulesDirectory.Constraint c, List<Tool> tools) {
        if (c == null || blank(c.id()) || blank(c.field()) || c.operator() == null || c.tools() == null
                || c.tools().isEmpty()) throw new IllegalArgumentException("constraint");
        String operator = c.operator().trim().toUpperCase(Locale.ROOT);
        List<String> values = c.values() == null ? List.of() : List.copyOf(c.values());
        if (!OPERATORS.contains(operator) || values.stream().anyMatch(WorkbenchRuleContract::blank)
                || operator.equals("REQUIRED") != values.isEmpty()
                || Set.of("MAX_LENGTH", "PATTERN").contains(operator) && values.size() != 1) {
            throw new IllegalArgumentException("operator");
        }
        if (operator.equals("MAX_LENGTH") && Integer.parseInt(values.getFirst()) < 1) throw new IllegalArgumentException("length");
        if (operator.equals("PATTERN")) Pattern.compile(values.getFirst());
        List<String> types = c.tools().stream().distinct().sorted().toList();
        for (String type : types) {
            Field field = tools.stream().filter(t -> t.type().equals(type)).findFirst()
                    .flatMap(t -> t.fields().stream().filter(f -> f.path().equals(c.field())).findFirst())
                    .orElseThrow(() -> new IllegalArgumentException("field"));
            if (operator.equals("ALLOWED") && "SELECT".equals(field.kind()) && !field.options().containsAll(values)) {
                throw new IllegalArgumentException("options");
            }
        }
        String message = blank(c.message()) ? "不符合规范约束（" + operator + "）" : c.message().trim();
        return new WorkbenchRulesDirectory.Constraint(c.id(), types, c.field(), operator, values, message);
    }

    public static boolean applies(WorkbenchRulesDirectory.Constraint c, String tool) {
        return c.tools().contains(tool);
    }

    /** The issues of content against the normalized constraints that apply to tool, in constraint order. */
    public static List<Issue> evaluate(List<WorkbenchRulesDirectory.Constraint> constraints, Tool tool,
                                       Map<String, Object> content, boolean complete) {
        List<Issue> issues = new ArrayList<>();
        for (WorkbenchRulesDirectory.Constraint c : constraints) {
            if (!applies(c, tool.type())) continue;
            List<String> found = new ArrayList<>();
            collect(content, c.field().split("\\."), 0, found);
            boolean broken = switch (c.operator()) {
                case "REQUIRED" -> complete && found.isEmpty();
                case "MAX_LENGTH" -> found.stream().anyMatch(v -> v.length() > Integer.parseInt(c.values().getFirst()));
                case "PATTERN" -> found.stream().anyMatch(v -> !v.matches(c.values().getFirst()));
                case "ALLOWED" -> found.stream().anyMatch(v -> !c.values().contains(v));
                default -> found.stream().anyMatch(v -> c.values().stream().anyMatch(
                        f -> v.toLowerCase(Locale.ROOT).contains(f.toLowerCase(Locale.ROOT))));
            };
            if (broken) issues.add(new Issue(c.field(), c.message()));
        }
        return List.copyOf(issues);
    }

    /** The non-blank scalar values at path; containers, nulls and blank text count as absent. */
    private static void collect(Object node, String[] path, int at, List<String> found) {
        if (at == path.length) {
            if (node instanceof String || node instanceof Number || node instanceof Boolean) {
                String value = String.valueOf(node);
                if (!value.isBlank()) found.add(value);
            }
            return;
        }
        boolean each = path[at].endsWith("[*]");
        String key = each ? path[at].substring(0, path[at].length() - 3) : path[at];
        if (!(node instanceof Map<?, ?> map)) return;
        Object next = map.get(key);
        if (!each) collect(next, path, at + 1, found);
        else if (next instanceof List<?> items) for (Object item : items) collect(item, path, at + 1, found);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
