/*
 * Builds the model input for a batch-run explanation and checks the model's JSON reply against the
 * same bound context. input limits the facts to 1 to 20 and the conditions to at most 10, then
 * packs them with the fixed check list and the bounded user statement. parse accepts only an
 * object holding an items array. Each row must name a distinct allowed check, cite known fact keys
 * including the key tied to that check, and carry an explanation free of the listed terms. Every
 * breach raises the same invalid exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.batchjob.BatchJobRunAssistDirectory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class BatchJobRunAssistPolicy {
    /**
     * These are the only checks a reply may name, and they are also sent to the model as
     * allowedChecks.
     */
    static final Set<String> CHECKS =
            Set.of("VIEW_ORIGINAL_RUN", "VERIFY_SNAPSHOT", "RECORD_ENTRY_UNAVAILABLE",
                    "INSPECT_NODE_OBSERVATION", "VERIFY_HISTORICAL_DEFINITION");

    private BatchJobRunAssistPolicy() { }

    static Map<String, Object> input(
            BatchJobRunAssistDirectory.Context context, String prompt) {
        if (context == null || context.facts() == null || context.facts().isEmpty()
                || context.facts().size() > 20 || context.checks() == null
                || context.checks().size() > 10) throw invalid();
        return Map.of("facts", context.facts(), "conditions", context.checks(),
                "allowedChecks", CHECKS, "boundary", context.boundary(),
                "userStatement", AiWorkbenchDomain.text(prompt, 1000, false));
    }

    static Draft parse(JsonNode value, BatchJobRunAssistDirectory.Context context) {
        keys(value, Set.of("items"));
        JsonNode rows = value.get("items");
        if (rows == null || !rows.isArray() || rows.isEmpty() || rows.size() > 5) throw invalid();
        // Only keys of facts in the bound context may be cited.
        Set<String> known = new HashSet<>();
        context.facts().forEach(fact -> known.add(fact.key()));
        Set<String> returnedChecks = new HashSet<>();
        List<Item> items = new ArrayList<>();
        for (JsonNode row : rows) {
            keys(row, Set.of("check", "factKeys", "explanation"));
            String check = text(row.get("check"), 50);
            // Set.add returns false on a repeat, so a check that appears twice rejects the whole
            // reply.
            if (!CHECKS.contains(check) || !returnedChecks.add(check)) throw invalid();
            JsonNode fields = row.get("factKeys");
            if (fields == null || !fields.isArray() || fields.isEmpty()
                    || fields.size() > 10) throw invalid();
            List<String> evidence = new ArrayList<>();
            for (JsonNode field : fields) {
                String fact = text(field, 10);
                if (!known.contains(fact) || evidence.contains(fact)) throw invalid();
                evidence.add(fact);
            }
            // Each check must cite its own fact; for example a VERIFY_SNAPSHOT row with factKeys
            // [F1] fails because F5 is absent.
            String required = switch (check) {
                case "VIEW_ORIGINAL_RUN" -> "F1";
                case "VERIFY_SNAPSHOT" -> "F5";
                case "VERIFY_HISTORICAL_DEFINITION" -> "F6";
                case "RECORD_ENTRY_UNAVAILABLE" -> "F7";
                case "INSPECT_NODE_OBSERVATION" -> "F8";
                default -> "F1";
            };
            if (!evidence.contains(required)) throw invalid();
            String explanation = text(row.get("explanation"), 400);
            // The case-insensitive, dot-all match rejects links, connection strings, credential
            // words, SQL or shell keywords, and phrases that claim recovery, a found root cause,
            // or tell the user to rerun or change parameters.
            if (explanation.matches("(?is).*(https?://|jdbc:|password|secret|token|credential|"
                    + "\\b(SELECT|INSERT|UPDATE|DELETE|DROP|ALTER|CREATE|EXEC|SHELL|SCRIPT)\\b|"
                    + "已恢复|已修复|确定根因|即可恢复|重试即可|自动重跑|执行命令|"
                    + "运行成功|修改参数|调整参数|授权即可).*")) throw invalid();
            items.add(new Item(check, List.copyOf(evidence), explanation));
        }
        // RECORD_ENTRY_UNAVAILABLE is mandatory, so a reply made only of other valid checks is
        // still rejected.
        if (!returnedChecks.contains("RECORD_ENTRY_UNAVAILABLE")) throw invalid();
        return new Draft(List.copyOf(items));
    }

    private static String text(JsonNode node, int max) {
        if (node == null || !node.isTextual()
                || AiProviderPolicy.output(node.asText(), max) == null) throw invalid();
        return node.asText().trim();
    }

    private static void keys(JsonNode node, Set<String> expected) {
        // The property names must equal the expected set exactly, so a missing key and an extra
        // key both fail.
        if (node == null || !node.isObject() || !Set.copyOf(node.propertyNames()).equals(expected)) {
            throw invalid();
        }
    }

    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("解释只能引用所选运行节点及原记录条件，不能生成执行或修复结论");
    }

    record Item(String check, List<String> factKeys, String explanation) { }

    record Draft(List<Item> items) { }
}
