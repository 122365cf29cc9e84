/*
 * Checks a root-cause seed context before it goes to the model, and validates the model's reply
 * against that context. input rejects a context with no facts, more than 21 facts, or zero or more
 * than 20 candidates. parse accepts 1 to 5 hypotheses, each naming a distinct candidate and citing
 * that candidate's complete evidence key set.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.rootcause.RootCauseSeedDirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class RootCauseSeedAssistPolicy {
    private RootCauseSeedAssistPolicy(){}
    record Hypothesis(String candidateKey,String text,List<String>evidenceKeys){} record Draft(List<Hypothesis>hypotheses,String reviewNotes){}
    /**
     * Every input carries a fixed evidence-boundary value next to the facts. The prompt is passed
     * through AiWorkbenchDomain.text with a 1200 limit. Map.of rejects null values, so a null
     * observationScope fails here.
     */
    static Map<String,Object> input(RootCauseSeedDirectory.Context c,String prompt){if(c==null||c.facts()==null||c.facts().isEmpty()||c.facts().size()>21||c.candidates()==null||c.candidates().isEmpty()||c.candidates().size()>20)throw invalid();return Map.of("facts",c.facts(),"candidates",c.candidates(),"observationScope",c.observationScope(),"userStatement",AiWorkbenchDomain.text(prompt,1200,false),"evidenceBoundary","NATIVE_REGISTERED_GRAPH_AND_SCAN_DIFF_OBSERVATIONS_NOT_FAULT_TIME_OR_CAUSAL_PROOF");}
    /**
     * The cited keys must be distinct and, as a set, equal the candidate's keys. For a candidate
     * with F1 and F2, ["F1"] fails and ["F2","F1"] passes. Accepted text gets a fixed prefix.
     */
    static Draft parse(JsonNode root,RootCauseSeedDirectory.Context c){keys(root,Set.of("hypotheses","reviewNotes"));var source=root.get("hypotheses");if(source==null||!source.isArray()||source.isEmpty()||source.size()>5)throw invalid();var candidates=new HashMap<String,RootCauseSeedDirectory.Candidate>();c.candidates().forEach(x->candidates.put(x.key(),x));var seen=new HashSet<String>();var values=new ArrayList<Hypothesis>();for(var item:source){keys(item,Set.of("candidateKey","text","evidenceKeys"));var key=text(item,"candidateKey",40);var candidate=candidates.get(key);if(candidate==null||!seen.add(key))throw invalid();var facts=item.get("evidenceKeys");if(facts==null||!facts.isArray()||facts.isEmpty())throw invalid();var selected=new ArrayList<String>();for(var fact:facts){if(!fact.isTextual()||!candidate.evidenceKeys().contains(fact.asText())||selected.contains(fact.asText()))throw invalid();selected.add(fact.asText());}if(!new HashSet<>(selected).equals(new HashSet<>(candidate.evidenceKeys())))throw invalid();values.add(new Hypothesis(key,"待验证假设："+text(item,"text",450),List.copyOf(selected)));}return new Draft(List.copyOf(values),text(root,"reviewNotes",1000));}
    private static void keys(JsonNode node,Set<String>expected){if(node==null||!node.isObject()||!new HashSet<>(node.propertyNames()).equals(expected))throw invalid();}
    /**
     * Case-insensitively and across lines, text fails if it contains whole-word SQL or shell
     * keywords, a URL, jdbc:, credential words or "../". Accepted text is trimmed.
     */
    private static String text(JsonNode node,String field,int max){var value=node.get(field);if(value==null||!value.isTextual()||AiProviderPolicy.output(value.asText(),max)==null||value.asText().matches("(?is).*(\\b(SELECT|INSERT|UPDATE|DELETE|DROP|TRUNCATE|ALTER|CREATE|CALL|EXEC|SCRIPT|SHELL)\\b|https?://|jdbc:|password|secret|token|credential|\\.\\./).*"))throw invalid();return value.asText().trim();}
    static AiProviderDomainException invalid(){return AiProviderDomainException.invalid("原因假设只能引用当前原生证据候选及完整证据，不得认定根因或执行处置");}
}
