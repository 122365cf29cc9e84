/*
 * Builds the model input for stage explanations and strictly validates the model's JSON reply
 * against the saved stage projection. input bundles the stages, run status and type, row counts,
 * allowed directions and boundary with the user's question. parse accepts only an object with
 * exactly the keys items and countsBoundary and one to five items. Each item must name a known
 * stage once, with a direction that fits that stage. Every rejection throws the same invalid
 * exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class GoldenStageAssistPolicy {
    /**
     * These four directions are also sent to the model as allowedDirections.
     */
    static final Set<String> DIRECTIONS = Set.of(
            "READ_SAVED_STAGE", "VERIFY_UNKNOWN", "RECORD_MISSING", "VERIFY_REUSED_STAGE");

    record Item(String stageKey, String direction, String explanation) {}
    record Draft(List<Item> items, String countsBoundary) {}

    static Map<String, Object> input(GoldenStageProjectionService.Projection projection, String question) {
        // Map.of rejects null values, so a projection with a null stages, status, type, counts or
        // boundary throws here; the question is validated to at most 1000 characters.
        return Map.of("stages", projection.stages(), "runStatus", projection.runStatus(),
                "runType", projection.runType(), "rowCounts", projection.rowCounts(),
                "allowedDirections", DIRECTIONS, "boundary", projection.boundary(),
                "userStatement", AiWorkbenchDomain.text(question, 1000, false));
    }

    static Draft parse(JsonNode body, GoldenStageProjectionService.Projection projection) {
        keys(body, Set.of("items", "countsBoundary"));
        // countsBoundary must be the exact string NOT_RECORDED, and the returned Draft always
        // carries that constant.
        if (!body.path("countsBoundary").isTextual()
                || !"NOT_RECORDED".equals(body.path("countsBoundary").asText())) throw invalid();
        JsonNode array = body.get("items");
        // Example: an empty array or one with six items fails.
        if (array == null || !array.isArray() || array.isEmpty() || array.size() > 5) throw invalid();
        Set<String> seen = new HashSet<>();
        List<Item> result = new ArrayList<>();
        for (JsonNode node : array) {
            keys(node, Set.of("stageKey", "direction", "explanation"));
            // These are the limits passed to the policy check: 3 for the stage key, 40 for the
            // direction and 400 for the explanation; values are trimmed afterwards.
            String key = text(node.get("stageKey"), 3);
            String direction = text(node.get("direction"), 40);
            String explanation = text(node.get("explanation"), 400);
            GoldenStageProjectionService.Stage stage = projection.stages().stream()
                    .filter(item -> item.key().equals(key)).findFirst().orElseThrow(GoldenStageAssistPolicy::invalid);
            // Each stage once, direction must fit the stage status, and the explanation must not
            // carry connection details, SQL/commands or claims of recovery or data completeness.
            if (!seen.add(key) || !DIRECTIONS.contains(direction)
                    || ("RECORD_MISSING".equals(direction) && !"NOT_RECORDED".equals(stage.status()))
                    || ("VERIFY_UNKNOWN".equals(direction) && !"UNKNOWN".equals(stage.status()))
                    || ("VERIFY_REUSED_STAGE".equals(direction) && !"RETRY".equals(projection.runType()))
                    || explanation.matches("(?is).*(https?://|jdbc:|password|token|secret|credential|\\b(SELECT|INSERT|UPDATE|DELETE|DROP|ALTER|CREATE|EXEC|SHELL|SCRIPT)\\b|已恢复|已修复|确定根因|即可恢复|重试即可|自动重跑|执行命令|零丢失|无丢失|到数一致|数据完整|数据无误).*")) throw invalid();
            result.add(new Item(key, direction, explanation));
        }
        return new Draft(List.copyOf(result), "NOT_RECORDED");
    }

    private static void keys(JsonNode node, Set<String> expected) {
        // Set equality means any missing or extra property fails, regardless of order.
        if (node == null || !node.isObject() || !new HashSet<>(node.propertyNames()).equals(expected)) throw invalid();
    }
    private static String text(JsonNode node, int max) {
        if (node == null || !node.isTextual() || AiProviderPolicy.output(node.asText(), max) == null) throw invalid();
        // The policy check runs on the raw text, but the trimmed text is what gets compared and
        // stored.
        return node.asText().trim();
    }
    /**
     * Every failed rule yields the same message and exception type.
     */
    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("解释只能引用已保存阶段，不得推断到数或执行结果");
    }
    private GoldenStageAssistPolicy() {}
}
