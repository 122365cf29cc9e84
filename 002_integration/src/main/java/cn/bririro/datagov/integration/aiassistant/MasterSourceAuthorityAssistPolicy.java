/*
 * Static helpers for the source-authority assistant. input turns a Context into an ordered map of
 * facts for the model. It lists every registered source and rule by key and names the selected
 * source and the rule being edited by matching the selection's IDs to those entries. parse reads
 * the model's JSON reply into a Candidate. The reply's evidence keys must come from the same
 * Context's source and rule keys, and it may only propose a priority and a reason. Any shape
 * violation throws the shared invalid() exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.masterdatasource.MasterSourceAuthorityDirectory.Context;
import cn.bririro.datagov.governance.api.masterdatasource.MasterSourceAuthorityDirectory.Proposal;
import cn.bririro.datagov.governance.api.masterdatasource.MasterSourceAuthorityDirectory.Rule;
import cn.bririro.datagov.governance.api.masterdatasource.MasterSourceAuthorityDirectory.Source;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class MasterSourceAuthorityAssistPolicy {
    private MasterSourceAuthorityAssistPolicy() {
    }

    static Map<String, Object> input(Context c, String prompt) {
        // Sizes are capped at 100 rules, 101 sources and 200 findings. A null Context or null list
        // is rejected in the same way.
        if (c == null || c.rules() == null || c.rules().size() > 100 || c.sources() == null || c.sources().size() > 101
                || c.findings() == null || c.findings().size() > 200) {
            throw invalid();
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // A null prompt becomes an empty string before the text check, with a limit of 1000.
        result.put("request", AiWorkbenchDomain.text(Objects.toString(prompt, ""), 1000, true));
        result.put("attributeType", safe(c.attributeType(), 100));
        ArrayList<Map<String, Object>> sources = new ArrayList<>();
        String target = null;
        for (Source s : c.sources()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("key", s.key());
            row.put("registeredStatus", s.status());
            row.put("registeredReliability", s.reliability());
            row.put("registeredMethod", s.collectionMethod());
            row.put("registeredFrequency", List.of(s.frequencyUnit(), s.frequencyInterval()));
            row.put("from", s.effectiveFrom());
            row.put("to", s.effectiveTo());
            sources.add(row);
            // The selected source must appear among the sources. If no sourceId matches, input
            // throws instead of sending a request with no target.
            if (s.sourceId().equals(c.selection().sourceId())) {
                target = s.key();
            }
        }
        if (target == null) {
            throw invalid();
        }
        result.put("registeredSources", sources);
        ArrayList<Map<String, Object>> rules = new ArrayList<>();
        // Unlike the target source, no matching rule is not an error. editedRuleKey is then stored
        // as null.
        String editing = null;
        for (Rule r : c.rules()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("key", r.key());
            row.put("sourceKey", r.sourceKey());
            row.put("priority", r.priority());
            row.put("from", r.effectiveFrom());
            row.put("to", r.effectiveTo());
            rules.add(row);
            if (r.authorityId().equals(c.selection().authorityId())) {
                editing = r.key();
            }
        }
        result.put("completeAttributeRules", rules);
        result.put("checks", c.findings());
        result.put("targetSourceKey", target);
        result.put("editedRuleKey", editing);
        result.put("proposedFrom", c.selection().effectiveFrom());
        result.put("proposedTo", c.selection().effectiveTo());
        return result;
    }

    /**
     * The reply must be an object with exactly these four keys, so a missing or extra field fails.
     */
    static Candidate parse(JsonNode node, Context c) {
        if (node == null || !node.isObject()
                || !new HashSet<>(node.propertyNames()).equals(Set.of("explanation", "evidenceKeys", "priority", "reason"))) {
            throw invalid();
        }
        // Allowed evidence is the union of all source keys and rule keys from the same Context
        // that input described.
        HashSet<String> keys = new HashSet<>();
        for (Source s : c.sources()) {
            keys.add(s.key());
        }
        for (Rule r : c.rules()) {
            keys.add(r.key());
        }
        JsonNode refs = node.get("evidenceKeys");
        if (!refs.isArray() || refs.isEmpty() || refs.size() > 20) {
            throw invalid();
        }
        ArrayList<String> selected = new ArrayList<>();
        for (JsonNode ref : refs) {
            // Each key is text of at most 5 characters, must be one of the known keys, and may
            // appear only once. For example, a repeated key throws.
            String key = text(ref, 5);
            if (!keys.contains(key) || selected.contains(key)) {
                throw invalid();
            }
            selected.add(key);
        }
        JsonNode priority = node.get("priority");
        // priority must be a JSON integer that fits an int and lies between 1 and 10000. For
        // example, 0, 10001 and 2.5 are all rejected.
        if (!priority.isIntegralNumber() || !priority.canConvertToInt()
                || priority.intValue() < 1 || priority.intValue() > 10000) {
            throw invalid();
        }
        return new Candidate(text(node.get("explanation"), 1500), List.copyOf(selected),
                new Proposal(priority.intValue(), text(node.get("reason"), 500)));
    }

    /**
     * Unlike the structure service's text check, blank strings are rejected here as well.
     */
    static String text(JsonNode node, int max) {
        if (node == null || !node.isTextual() || node.asText().isBlank()
                || AiProviderPolicy.output(node.asText(), max) == null) {
            throw invalid();
        }
        return node.asText();
    }

    /**
     * Never throws. A null or rejected value is replaced by the fixed placeholder.
     */
    static String safe(String value, int max) {
        return value != null && AiProviderPolicy.output(value, max) != null ? value : "未提供";
    }

    static AiProviderDomainException invalid() {
        return AiProviderDomainException.invalid("权威规则审阅候选必须绑定当前来源和规则，只能建议优先级及依据");
    }

    record Candidate(String explanation, List<String> evidenceKeys, Proposal proposal) {
    }
}
