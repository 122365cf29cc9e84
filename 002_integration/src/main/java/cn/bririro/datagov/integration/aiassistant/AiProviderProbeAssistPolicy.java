/*
 * Builds the facts-only model input for one probe receipt and validates the model's draft when it
 * comes back. input screens the prompt and packs six receipt facts under the labels F1 to F6.
 * parse accepts a draft only if each item cites those labels. Every rejection goes through
 * invalid(), so callers see one domain error.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class AiProviderProbeAssistPolicy {
  /**
   * These are the only labels a draft may cite, and they match the keys that input puts into the
   * facts map.
   */
  private static final Set<String> FACTS = Set.of(
      "F1", "F2", "F3", "F4", "F5", "F6");

  private AiProviderProbeAssistPolicy() {
  }

  static Map<String, Object> input(
      AiProviderProbeApi.Receipt receipt, String prompt) {
    String question = AiWorkbenchDomain.text(prompt == null ? "" : prompt,
        1000, true);
    // The pattern is case-insensitive and dot-all, so a marker such as "Bearer " on a later line
    // of the prompt still rejects it.
    if (question.matches("(?is).*(https?://|jdbc:|secretRef|"
        + "api[_ -]?key|password|authorization:|bearer |token=).*")) {
      throw invalid();
    }
    LinkedHashMap<String, Object> facts = new LinkedHashMap<>();
    facts.put("F1", receipt.providerVersion());
    facts.put("F2",
        "ONE_BOUNDED_JSON_RESPONSE_MAX_128_TOKENS_NO_BUSINESS_DATA");
    facts.put("F3", receipt.state().name());
    facts.put("F4", receipt.code());
    // A missing completion time becomes NOT_RECORDED instead of null, and a missing elapsed time
    // below is handled the same way.
    facts.put("F5", Map.of(
        "startedAt", receipt.startedAt().toString(),
        "completedAt", receipt.completedAt() == null ? "NOT_RECORDED"
            : receipt.completedAt().toString()));
    facts.put("F6", receipt.elapsedMillis() == null ? "NOT_RECORDED"
        : receipt.elapsedMillis());
    return Map.of("facts", facts, "userStatement", question);
  }

  static AiProviderProbeApi.Candidate parse(JsonNode body) {
    // The key set must be exactly {items}, so a missing or extra key fails.
    keys(body, Set.of("items"));
    JsonNode items = body.get("items");
    if (items == null || !items.isArray() || items.isEmpty()
        || items.size() > 6) {
      throw invalid();
    }
    ArrayList<AiProviderProbeApi.Item> result = new ArrayList<>();
    for (JsonNode item : items) {
      keys(item, Set.of("factKeys", "explanation"));
      JsonNode refs = item.get("factKeys");
      if (refs == null || !refs.isArray() || refs.isEmpty()
          || refs.size() > 6) {
        throw invalid();
      }
      ArrayList<String> names = new ArrayList<>();
      for (JsonNode ref : refs) {
        String key = text(ref, 2);
        // Each reference must be a known label and unique within its item, so ["F2","F2"] or
        // ["F7"] fails.
        if (!FACTS.contains(key) || names.contains(key)) {
          throw invalid();
        }
        names.add(key);
      }
      String explanation = text(item.get("explanation"), 500);
      // Besides addresses and credential words, this bans SQL and shell keywords and a fixed set
      // of diagnosis or repair claims.
      if (explanation.matches("(?is).*(https?://|jdbc:|secretRef|"
          + "api[_ -]?key|password|credential|token|\\b(SELECT|INSERT|UPDATE|"
          + "DELETE|DROP|ALTER|EXEC|SHELL|SSH)\\b|证书错误|密钥错误|"
          + "认证失败|DNS错误|全部场景可用|所有场景可用|支持工具调用|"
          + "自动修改|自动切换|关闭校验|放宽网络|已修复).*")) {
        throw invalid();
      }
      result.add(new AiProviderProbeApi.Item(List.copyOf(names), explanation));
    }
    return new AiProviderProbeApi.Candidate(List.copyOf(result));
  }

  private static String text(JsonNode node, int length) {
    // The length is checked on the raw text, but the trimmed text is returned.
    if (node == null || !node.isTextual()
        || AiProviderPolicy.output(node.asText(), length) == null) {
      throw invalid();
    }
    return node.asText().trim();
  }

  private static void keys(JsonNode node, Set<String> expected) {
    if (node == null || !node.isObject()
        || !new HashSet<>(node.propertyNames()).equals(expected)) {
      throw invalid();
    }
  }

  static AiProviderDomainException invalid() {
    return AiProviderDomainException.invalid(
        "说明只能引用本次有限验证，不接受地址、凭据、命令或未经证实的诊断");
  }
}
