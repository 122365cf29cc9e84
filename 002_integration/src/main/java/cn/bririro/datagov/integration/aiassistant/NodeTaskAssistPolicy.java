/*
 * Builds the model input from a task and node context, and checks the model's JSON reply against
 * that same context. input accepts only contexts with 1 to 16 facts and a NOT_CONFIRMED
 * conclusion. parse requires exactly the keys items and conclusion, and 1 to 6 items that each
 * have exactly factKeys and explanation. Every cited fact key must exist in the context and appear
 * only once, and explanations must avoid the listed URL, SQL, credential and claim patterns. Every
 * rejection throws the same invalid exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.collectionnode.NodeTaskAssistApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class NodeTaskAssistPolicy {
    record Item(List<String> factKeys, String explanation) {}
    record Draft(List<Item> items, String conclusion) {}
    private NodeTaskAssistPolicy() {}
    static Map<String, Object> input(NodeTaskAssistApi.Context context, String userStatement) {
        if (context == null || context.facts() == null || context.facts().isEmpty()
                || context.facts().size() > 16 || !"NOT_CONFIRMED".equals(context.conclusion()))
            throw invalid();
        return Map.of("facts", context.facts(), "conclusion", context.conclusion(),
                "userStatement", AiWorkbenchDomain.text(userStatement, 1000, false));
    }
    static Draft parse(JsonNode body, NodeTaskAssistApi.Context context) {
        keys(body, Set.of("items", "conclusion"));
        // The conclusion must be at most 30 characters and equal NOT_CONFIRMED after trimming.
        if (!"NOT_CONFIRMED".equals(text(body.get("conclusion"), 30))) throw invalid();
        JsonNode values = body.get("items");
        if (values == null || !values.isArray() || values.isEmpty() || values.size() > 6)
            throw invalid();
        // Keys of the context's facts; citing any other key rejects the whole draft.
        var known = new HashSet<String>();
        context.facts().forEach(fact -> known.add(fact.key()));
        var items = new ArrayList<Item>();
        for (JsonNode value : values) {
            keys(value, Set.of("factKeys", "explanation"));
            JsonNode refs = value.get("factKeys");
            // Each item must cite between 1 and 12 keys.
            if (refs == null || !refs.isArray() || refs.isEmpty() || refs.size() > 12)
                throw invalid();
            var selected = new ArrayList<String>();
            for (JsonNode ref : refs) {
                String key = text(ref, 5);
                // Duplicate citations within one item are rejected; the same key may still appear
                // in different items.
                if (!known.contains(key) || selected.contains(key)) throw invalid();
                selected.add(key);
            }
            String explanation = text(value.get("explanation"), 400);
            // The match is case-insensitive, spans newlines and looks anywhere in the text. For
            // example, "Select" as a whole word or "tokens" is rejected, while "selected" passes
            // because SELECT is bounded by \b.
            if (explanation.matches("(?is).*(https?://|jdbc:|password|token|secret|credential|"
                    + "\\b(SELECT|INSERT|UPDATE|DELETE|DROP|ALTER|CREATE|EXEC|SHELL|SCRIPT|SSH)\\b|"
                    + "可以执行|可直接运行|匹配成功|资源充足|自动授权|立即运行|安装插件|安装Agent|"
                    + "已分配|已绑定|确定根因|执行命令).*"))
                throw invalid();
            items.add(new Item(List.copyOf(selected), explanation));
        }
        // The stored conclusion is the constant, not the parsed text, and both lists are immutable
        // copies.
        return new Draft(List.copyOf(items), "NOT_CONFIRMED");
    }
    /**
     * Returns the trimmed text, but the length check runs on the untrimmed value.
     */
    private static String text(JsonNode node, int max) {
        if (node == null || !node.isTextual() || AiProviderPolicy.output(node.asText(), max) == null)
            throw invalid();
        return node.asText().trim();
    }
    /**
     * Property names must equal the expected set exactly, so an extra key and a missing key both
     * fail.
     */
    private static void keys(JsonNode node, Set<String> expected) {
        if (node == null || !node.isObject()
                || !new HashSet<>(node.propertyNames()).equals(expected)) throw invalid();
    }
    /**
     * Returns the exception instead of throwing it, so callers write throw invalid().
     */
    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("候选只能引用任务与节点证据，不能宣称可执行或修改授权");
    }
}
