/*
 * Shapes the inventory context into model input and turns the model's JSON draft into Items. input
 * copies a fixed set of fields per fact, together with task status, summary counts and boundary.
 * parse accepts only keys present in the context it is given, so the caller must pass the same
 * context it sent to the model.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.assetinventory.AssetInventoryAssistDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

// 构造盘点助手输入，并校验模型返回的待核对清单草稿
final class AssetInventoryAssistPolicy {
    record Item(String targetKey, List<String> factKeys, String reason) {}
    record Draft(List<Item> items) {}

    private AssetInventoryAssistPolicy() {}

    /**
     * Between 1 and 100 facts are required. Map.of throws NullPointerException if taskStatus,
     * summary or boundary is null, and it gives no fixed key order.
     */
    static Map<String, Object> input(AssetInventoryAssistDirectory.Context context, String prompt) {
        if (context == null || context.facts() == null || context.facts().isEmpty() || context.facts().size() > 100) {
            throw invalid();
        }
        List<LinkedHashMap<String, Object>> safe = context.facts().stream().map(fact -> {
            LinkedHashMap<String, Object> value = new LinkedHashMap<>();
            value.put("key", fact.key());
            value.put("kind", fact.kind());
            value.put("resourceType", fact.resourceType());
            value.put("confirmed", fact.confirmed());
            value.put("ownerMatchesTask", fact.ownerMatchesTask());
            value.put("differenceType", fact.differenceType());
            value.put("status", fact.status());
            value.put("candidateKey", fact.candidateKey());
            return value;
        }).toList();
        return Map.of("taskStatus", context.taskStatus(), "selectedScopeCounts", context.summary(),
                "facts", safe, "boundary", context.boundary(),
                "userStatement", AiWorkbenchDomain.text(prompt, 1000, false));
    }

    /**
     * Accepts 1 to 20 items; each needs a distinct known targetKey and 1 to 10 distinct known
     * factKeys.
     */
    static Draft parse(JsonNode root, AssetInventoryAssistDirectory.Context context) {
        object(root, Set.of("items"));
        JsonNode itemNodes = root.get("items");
        if (itemNodes == null || !itemNodes.isArray() || itemNodes.isEmpty() || itemNodes.size() > 20) {
            throw invalid();
        }
        Map<String, AssetInventoryAssistDirectory.Fact> known = new HashMap<>();
        context.facts().forEach(fact -> known.put(fact.key(), fact));
        Set<String> targets = new HashSet<>();
        List<Item> result = new ArrayList<>();
        for (JsonNode node : itemNodes) {
            object(node, Set.of("targetKey", "factKeys", "reason"));
            String target = text(node.get("targetKey"), 10);
            AssetInventoryAssistDirectory.Fact fact = known.get(target);
            // targets.add returns false for a repeated target, so each fact is explained at most
            // once.
            if (fact == null || !targets.add(target)) {
                throw invalid();
            }
            JsonNode refs = node.get("factKeys");
            if (refs == null || !refs.isArray() || refs.isEmpty() || refs.size() > 10) {
                throw invalid();
            }
            List<String> evidence = new ArrayList<>();
            for (JsonNode ref : refs) {
                String key = text(ref, 10);
                if (!known.containsKey(key) || evidence.contains(key)) {
                    throw invalid();
                }
                evidence.add(key);
            }
            // The evidence must include the target itself. For example, a target whose
            // candidateKey is K2 needs factKeys holding both the target and K2, while a fact
            // without a candidateKey needs only its own key.
            if (!evidence.contains(target)
                    // 差异的证据必须同时引用其候选登记
                    || fact.candidateKey() != null && !evidence.contains(fact.candidateKey())) {
                throw invalid();
            }
            String reason = text(node.get("reason"), 450);
            // 拒绝链接、凭据、SQL/脚本关键词以及完成、确认、热度等结论性表述
            if (reason.matches("(?is).*(https?://|jdbc:|password|secret|token|credential|"
                    + "\\b(SELECT|INSERT|UPDATE|DELETE|DROP|ALTER|CREATE|EXEC|SHELL|SCRIPT)\\b|"
                    + "已完成|已确认|已修复|验证通过|确定根因|访问次数|资产热度|已消除).*")) {
                throw invalid();
            }
            // 理由统一标注为待核对
            result.add(new Item(target, List.copyOf(evidence), "待核对：" + reason));
        }
        // The returned item list and each evidence list are unmodifiable copies.
        return new Draft(List.copyOf(result));
    }

    private static void object(JsonNode node, Set<String> names) {
        if (node == null || !node.isObject() || !new HashSet<>(node.propertyNames()).equals(names)) {
            throw invalid();
        }
    }

    /**
     * The length check runs on the raw text but the trimmed value is returned, so a key is looked
     * up without its surrounding spaces.
     */
    private static String text(JsonNode node, int max) {
        if (node == null || !node.isTextual() || AiProviderPolicy.output(node.asText(), max) == null) {
            throw invalid();
        }
        return node.asText().trim();
    }

    /**
     * Package-visible so that the service reuses the same rejection.
     */
    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("盘点建议只能引用当前选中记录，不得生成完成结论、热度或处置证据");
    }
}
