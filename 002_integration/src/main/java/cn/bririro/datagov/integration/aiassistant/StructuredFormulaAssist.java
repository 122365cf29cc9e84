/*
 * Builds the assist form for a metric calculation formula and checks a filled-in formula candidate
 * against it. form() defines three fields: reference binding rows (key, kind, label), a
 * calculation name, and formula node rows with type, binding, operator, filter values, window size
 * and dependencies. validate() reads the bindings from the input and the nodes from the candidate.
 * It applies per-type rules to each node, requires exactly one METRIC and one SEMANTIC_MODEL node,
 * requires every dependency to name a declared node, and rejects cycles through a depth-first
 * visit. Every violation raises the same invalid-domain exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StructuredFormulaAssist {
    private StructuredFormulaAssist() {
    }

    /**
     * Plain text field with the given maximum, no choices, no sub-fields and no numeric bounds.
     */
    private static StructuredFormAssistCatalog.Field text(String key, String label, int max) {
        return new StructuredFormAssistCatalog.Field(
                key, label, "TEXT", max, List.of(), List.of(), null, null, false);
    }

    /**
     * Enum field with a fixed maximum of 128; the allowed values keep the order given.
     */
    private static StructuredFormAssistCatalog.Field choice(
            String key, String label, String... values) {
        return new StructuredFormAssistCatalog.Field(
                key, label, "ENUM", 128, List.of(values), List.of(), null, null, false);
    }

    static StructuredFormAssistCatalog.Form form() {
        // Binding rows are only a reference list; validate reads them from the input map to learn
        // each key's kind.
        var binding = new StructuredFormAssistCatalog.Field(
                "availableBindings", "当前指标、模型与维度（仅作参考）", "ROWS", 200, List.of(),
                List.of(text("key", "图内标记", 64),
                        choice("kind", "类型", "METRIC", "SEMANTIC_MODEL", "DIMENSION"),
                        text("label", "名称", 200)), null, null, true);
        // The operator enum lists an empty string first because validate requires an empty
        // operator for METRIC, SEMANTIC_MODEL and DIMENSION nodes. windowSize is bounded 0..365,
        // and validate accepts a non-zero value only on WINDOW nodes.
        var node = new StructuredFormAssistCatalog.Field(
                "formulaNodes", "公式节点", "ROWS", 64, List.of(),
                List.of(text("nodeKey", "图内节点键", 64),
                        choice("nodeType", "节点类型", "METRIC", "SEMANTIC_MODEL", "DIMENSION",
                                "FILTER", "AGGREGATE", "WINDOW", "ARITHMETIC"),
                        text("binding", "来源标记（无则留空）", 64),
                        choice("operator", "操作符（无则留空）", "", "EQ", "NE", "GT", "GE", "LT", "LE",
                                "IN", "NOT_IN", "IS_NULL", "IS_NOT_NULL", "SUM", "COUNT", "MIN", "MAX",
                                "AVG", "COUNT_DISTINCT", "TUMBLING_DAY", "TUMBLING_WEEK",
                                "TUMBLING_MONTH", "ROLLING_DAY", "ADD", "SUBTRACT", "MULTIPLY", "DIVIDE"),
                        text("valuesText", "过滤值（逗号分隔）", 500),
                        new StructuredFormAssistCatalog.Field(
                                "windowSize", "窗口大小（非窗口填0）", "INTEGER", 0, List.of(),
                                List.of(), 0L, 365L, false),
                        new StructuredFormAssistCatalog.Field(
                                "dependencies", "依赖的图内节点键", "STRINGS", 64, List.of(),
                                List.of(), null, null, false)),
                null, null, false);
        return new StructuredFormAssistCatalog.Form(
                "P66_FORMULA", "P66", "指标计算公式",
                "请勾选当前可用绑定；公式只使用这些图内标记，不生成业务ID。必须且只能含一个来源指标和一个语义模型来源；依赖不得成环。候选回填后仍由原表单核对及保存，不运行计算。",
                List.of(binding, text("calculationName", "计算名称", 200), node));
    }

    /**
     * Returns quietly when the candidate has no formulaNodes list; otherwise it throws on the
     * first broken rule. Node fields are cast directly, and dependencies is read unchecked as
     * List<String>.
     */
    @SuppressWarnings("unchecked")
    static void validate(Map<String, Object> candidate, Map<String, Object> input) {
        if (!(candidate.get("formulaNodes") instanceof List<?> raw)) return;
        // One METRIC and one SEMANTIC_MODEL node are both required, so fewer than three nodes
        // cannot also hold any node that uses them.
        if (raw.size() < 3) throw invalid();
        // Maps binding key to kind. A binding without a string key or kind, or a repeated key,
        // rejects the whole candidate; with no bindings the map stays empty and every node that
        // needs a binding fails.
        HashMap<String, String> kinds = new HashMap<>();
        if (input.get("availableBindings") instanceof List<?> bindings) {
            for (Object item : bindings) {
                Map<?, ?> binding = (Map<?, ?>) item;
                if (!(binding.get("key") instanceof String key)
                        || !(binding.get("kind") instanceof String kind)
                        || kinds.putIfAbsent(key, kind) != null) throw invalid();
            }
        }
        // Node key to its dependency list. Insertion order fixes the order of the cycle walk, and
        // putIfAbsent catches duplicate node keys.
        LinkedHashMap<String, List<String>> graph = new LinkedHashMap<>();
        int metric = 0;
        int model = 0;
        for (Object value : raw) {
            Map<?, ?> node = (Map<?, ?>) value;
            String nodeKey = (String) node.get("nodeKey");
            String type = (String) node.get("nodeType");
            String binding = (String) node.get("binding");
            String operator = (String) node.get("operator");
            String values = (String) node.get("valuesText");
            // A letter followed by at most 63 letters, digits or underscores, so a key is at most
            // 64 characters, matching the form's limit.
            if (nodeKey == null || !nodeKey.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) throw invalid();
            List<String> dependencies = (List<String>) node.get("dependencies");
            long window = ((Number) node.get("windowSize")).longValue();
            // A node may list at most 20 dependencies.
            if (dependencies.size() > 20 || graph.putIfAbsent(nodeKey, dependencies) != null) {
                throw invalid();
            }
            switch (type) {
                // A source node needs a binding of exactly its own type, for example METRIC with
                // binding "m1" passes only if availableBindings has m1 of kind METRIC. It must
                // have no dependencies, operator, values or window.
                case "METRIC", "SEMANTIC_MODEL" -> {
                    if (!type.equals(kinds.get(binding)) || !dependencies.isEmpty()
                            || !operator.isEmpty() || !values.isEmpty() || window != 0L) throw invalid();
                    if (type.equals("METRIC")) metric++;
                    else model++;
                }
                // A dimension node uses a DIMENSION binding and depends on exactly one node.
                case "DIMENSION" -> {
                    if (!"DIMENSION".equals(kinds.get(binding)) || dependencies.size() != 1
                            || !operator.isEmpty() || !values.isEmpty() || window != 0L) throw invalid();
                }
                case "FILTER" -> {
                    if (!"DIMENSION".equals(kinds.get(binding)) || dependencies.size() != 1
                            || !Set.of("EQ", "NE", "GT", "GE", "LT", "LE", "IN", "NOT_IN",
                            "IS_NULL", "IS_NOT_NULL").contains(operator) || window != 0L) throw invalid();
                    // Checks whether every comma-separated entry is blank. "" gives [""] and ","
                    // gives an empty array, both counting as empty; "a, " gives ["a"," "], which
                    // is not empty.
                    boolean emptyValue = Arrays.stream(values.split(",")).allMatch(String::isBlank);
                    // IS_NULL and IS_NOT_NULL must carry no values, and every other comparison
                    // must carry at least one non-blank value.
                    if (Set.of("IS_NULL", "IS_NOT_NULL").contains(operator) != emptyValue) throw invalid();
                }
                case "AGGREGATE" -> {
                    // The && binds tighter than ||, so the binding may be empty or must name a
                    // DIMENSION binding.
                    if (!binding.isEmpty() && !"DIMENSION".equals(kinds.get(binding))
                            || dependencies.size() != 1
                            || !Set.of("SUM", "COUNT", "MIN", "MAX", "AVG", "COUNT_DISTINCT")
                            .contains(operator) || !values.isEmpty() || window != 0L) throw invalid();
                }
                // A window node has no binding and needs a size of at least 1.
                case "WINDOW" -> {
                    if (!binding.isEmpty() || dependencies.size() != 1
                            || !Set.of("TUMBLING_DAY", "TUMBLING_WEEK", "TUMBLING_MONTH", "ROLLING_DAY")
                            .contains(operator) || !values.isEmpty() || window < 1L) throw invalid();
                }
                // An arithmetic node combines exactly two dependencies.
                case "ARITHMETIC" -> {
                    if (!binding.isEmpty() || dependencies.size() != 2
                            || !Set.of("ADD", "SUBTRACT", "MULTIPLY", "DIVIDE")
                            .contains(operator) || !values.isEmpty() || window != 0L) throw invalid();
                }
                default -> throw invalid();
            }
        }
        // Runs after all nodes are registered, so a dependency on a node listed later still counts
        // as declared.
        if (metric != 1 || model != 1
                || graph.values().stream().flatMap(Collection::stream).anyMatch(dep -> !graph.containsKey(dep))) {
            throw invalid();
        }
        // visiting holds the current path and done holds nodes already proven acyclic, so each
        // node is expanded at most once.
        Set<String> visiting = new HashSet<>();
        Set<String> done = new HashSet<>();
        for (String key : graph.keySet()) visit(key, graph, visiting, done);
    }

    /**
     * Depth-first cycle check. With A depending on B and B depending on A, visiting A adds A,
     * visiting B adds B, and visiting A again fails to add and throws. graph.get never returns
     * null here because validate has already checked every dependency.
     */
    private static void visit(
            String key, Map<String, List<String>> graph, Set<String> visiting, Set<String> done) {
        if (done.contains(key)) return;
        if (!visiting.add(key)) throw invalid();
        for (String dependency : graph.get(key)) visit(dependency, graph, visiting, done);
        visiting.remove(key);
        done.add(key);
    }

    /**
     * One message for every failed rule, so the caller cannot tell which check rejected the
     * candidate.
     */
    private static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("公式候选不符合当前绑定、节点或依赖规则");
    }
}
