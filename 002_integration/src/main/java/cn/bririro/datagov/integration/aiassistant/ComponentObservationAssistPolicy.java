/*
 * Guards both sides of the AI call for component observations. input builds the model payload only
 * from a recorded, explainable, historical context with exactly twelve facts. parse checks the
 * model's JSON draft against that same context: exact key sets, one to five items with distinct
 * directions, cited fact keys that exist and are not repeated, and a rule per direction. Every
 * violation throws the same invalid exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.collectionnode.ComponentNodeObservationApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class ComponentObservationAssistPolicy {
    static Map<String, Object> input(ComponentNodeObservationApi.Context c, String prompt) {
        // The prompt passes through AiWorkbenchDomain.text with a limit of 1000, and a null prompt
        // becomes empty text.
        if (c == null || !c.explainable() || !"RECORDED".equals(c.state()) || !"UNKNOWN".equals(c.liveHealth()) || !"HISTORICAL_ONLY".equals(c.freshness()) || c.facts() == null || c.facts().size() != 12) throw invalid();
        return Map.of("facts", c.facts(), "userQuestion", AiWorkbenchDomain.text(Objects.toString(prompt, ""), 1000, true));
    }
    record Draft(List<Item> items, String liveHealth, String freshness) {}
    record Item(String direction, List<String> factKeys, String explanation) {}
    static Draft parse(JsonNode body, ComponentNodeObservationApi.Context c) {
        keys(body, Set.of("items", "liveHealth", "freshness"));
        if (!"UNKNOWN".equals(text(body.get("liveHealth"), 20)) || !"HISTORICAL_ONLY".equals(text(body.get("freshness"), 30))) throw invalid();
        JsonNode rows = body.get("items");
        if (rows == null || !rows.isArray() || rows.isEmpty() || rows.size() > 5) throw invalid();
        // Fact values indexed by key, used both to confirm that cited keys exist and to test
        // values such as F3 or F9.
        Map<String,String> facts=new HashMap<>(); c.facts().forEach(f->facts.put(f.key(),f.value()));
        List<Item> result=new ArrayList<>(); Set<String> directions=new HashSet<>();
        for (JsonNode row : rows) {
            keys(row, Set.of("direction", "factKeys", "explanation"));
            String direction=text(row.get("direction"),40); if(!directions.add(direction)) throw invalid();
            JsonNode refs=row.get("factKeys"); if(refs==null||!refs.isArray()||refs.isEmpty()||refs.size()>12) throw invalid();
            List<String> selected=new ArrayList<>();
            // Keys are limited to 4 characters. A key absent from the context, or cited twice in
            // one item, rejects the whole draft.
            for(JsonNode ref:refs){String key=text(ref,4); if(!facts.containsKey(key)||selected.contains(key)) throw invalid(); selected.add(key);}
            // For example, VERSION_REVIEW with F3 = MISMATCH and factKeys [F2, F3] passes, while
            // [F3] alone fails. Any unknown direction falls to false.
            boolean allowed=switch(direction){
                case "VERSION_REVIEW"->"MISMATCH".equals(facts.get("F3"))&&selected.contains("F2")&&selected.contains("F3");
                case "WORKER_SIGNAL"->"WORKER".equals(facts.get("F4"))&&"UNKNOWN".equals(facts.get("F5"))&&selected.contains("F4")&&selected.contains("F5");
                case "OBSERVATION_FAILURE"->!Set.of("NONE","UNKNOWN","NOT_RECORDED","WORKER_SIGNAL_UNAVAILABLE","SEATUNNEL_VERSION_MISMATCH").contains(facts.get("F9"))&&selected.contains("F9");
                case "HISTORICAL_LIMIT"->selected.contains("F10")&&selected.contains("F11");
                case "MANUAL_REVIEW"->selected.contains("F6")||selected.contains("F12");
                default->false;};
            if(!allowed) throw invalid();
            String explanation=text(row.get("explanation"),400);
            // Matching is case-insensitive across lines and rejects URLs, JDBC prefixes,
            // credential words, SQL or shell keywords, and the listed Chinese claims.
            if(explanation.matches("(?is).*(https?://|jdbc:|password|token|secret|credential|\\b(SELECT|INSERT|UPDATE|DELETE|DROP|ALTER|CREATE|EXEC|SHELL|SSH)\\b|当前健康|当前在线|实时健康|保证可用|兼容性已验证|插件已支持|已完成升级|已自动重启|执行命令).*")) throw invalid();
            result.add(new Item(direction,List.copyOf(selected),explanation));
        }
        return new Draft(List.copyOf(result),"UNKNOWN","HISTORICAL_ONLY");
    }
    /**
     * Rejects non-string values and values for which AiProviderPolicy.output returns null at the
     * given limit, then returns the trimmed text.
     */
    private static String text(JsonNode v,int max){if(v==null||!v.isString()||AiProviderPolicy.output(v.asText(),max)==null)throw invalid(); return v.asText().trim();}
    /**
     * The object's property names must equal the expected set exactly, so both missing and extra
     * fields fail.
     */
    private static void keys(JsonNode v,Set<String>keys){if(v==null||!v.isObject()||!new HashSet<>(v.propertyNames()).equals(keys))throw invalid();}
    static AiProviderDomainException invalid(){return AiProviderDomainException.invalid("说明只能引用所选历史观察，不得声明实时健康、兼容保证或执行操作");}
    private ComponentObservationAssistPolicy(){}
}
