// Stand-in provider of the governance term and code-set comparison directory, answering from the seeded terms and code sets.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.recordcomparison.RecordComparisonDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class RecordComparisonStandIn implements RecordComparisonDirectory {
    record Term(long id, String name, String definition, String status, String authority, List<Long> relatedTermIds) {}

    record CodeSet(long id, String name, String authority, String publication, List<CodeValue> values) {}

    record CodeValue(String codeValue, String codeName) {}

    private final GovernanceSeed seed;

    public RecordComparisonStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** P37: the selected terms (T1, T2 …) pairwise; P39: two code sets, L0/R0 the sets, L1…/R1… their values. */
    @Override
    public Context current(Selection selection) {
        List<Subject> subjects = new ArrayList<>();
        List<Fact> facts = new ArrayList<>();
        String label;
        if ("P37".equals(selection.pageId()) && selection.objectIds().size() >= 2) {
            List<Term> terms = selection.objectIds().stream().map(id -> seed.one("/terms", "id", id, Term.class)).toList();
            for (Term t : terms) {
                subjects.add(new Subject("T" + (subjects.size() + 1), t.name(), Map.of("name", t.name(),
                        "definition", t.definition(), "status", t.status(), "authority", t.authority())));
            }
            for (int a = 0; a < terms.size(); a++) {
                for (int b = a + 1; b < terms.size(); b++) {
                    Term left = terms.get(a);
                    Term right = terms.get(b);
                    String kind = left.relatedTermIds().contains(right.id()) || right.relatedTermIds().contains(left.id())
                            ? "DECLARED_RELATION" : normal(left.name()).equals(normal(right.name()))
                            ? "NORMALIZED_NAME_EQUAL" : "NAME_DIFFERENT";
                    facts.add(new Fact("E" + (facts.size() + 1), kind, "T" + (a + 1), "T" + (b + 1),
                            List.of("名称：" + left.name() + " / " + right.name(), "状态：" + left.status() + " / " + right.status())));
                }
            }
            label = "术语库";
        } else if ("P39".equals(selection.pageId()) && selection.objectIds().size() == 2) {
            CodeSet left = seed.one("/codeSets", "id", selection.objectIds().get(0), CodeSet.class);
            CodeSet right = seed.one("/codeSets", "id", selection.objectIds().get(1), CodeSet.class);
            add(subjects, "L", left);
            add(subjects, "R", right);
            facts.add(new Fact("E1", "CODE_SET", "L0", "R0", List.of("代码集：" + left.name() + " / " + right.name())));
            List<Integer> matchedRight = new ArrayList<>();
            for (int i = 0; i < left.values().size(); i++) {
                CodeValue l = left.values().get(i);
                int j = indexOf(right.values(), l, true);
                String kind = "SAME_CODE_NAME";
                if (j < 0) {
                    j = indexOf(right.values(), l, false);
                    kind = "SAME_CODE_VALUE";
                }
                if (j >= 0) matchedRight.add(j);
                facts.add(new Fact("E" + (facts.size() + 1), j < 0 ? "UNMATCHED" : kind, "L" + (i + 1),
                        j < 0 ? null : "R" + (j + 1), List.of(l.codeValue() + " " + l.codeName())));
            }
            for (int j = 0; j < right.values().size(); j++) {
                if (!matchedRight.contains(j)) {
                    CodeValue r = right.values().get(j);
                    facts.add(new Fact("E" + (facts.size() + 1), "UNMATCHED", null, "R" + (j + 1),
                            List.of(r.codeValue() + " " + r.codeName())));
                }
            }
            label = "代码集";
        } else {
            throw GovernanceSeed.refused("comparison selection");
        }
        String note = "只含所选对象的已登记属性与比较结果，不含发布以外的使用情况";
        return new Context(selection, label, note, List.copyOf(facts), List.copyOf(subjects),
                GovernanceSeed.sha256(selection, label, note, facts, subjects.stream()
                        .map(s -> List.of(s.key(), s.label(), new java.util.TreeMap<>(s.attributes()))).toList()));
    }

    private static void add(List<Subject> subjects, String side, CodeSet set) {
        subjects.add(new Subject(side + "0", set.name(), Map.of("name", set.name(), "authority", set.authority(),
                "publication", set.publication())));
        for (int i = 0; i < set.values().size(); i++) {
            CodeValue v = set.values().get(i);
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("codeValue", v.codeValue());
            attributes.put("codeName", v.codeName());
            attributes.put("parent", side + "0");
            subjects.add(new Subject(side + (i + 1), v.codeName(), attributes));
        }
    }

    private static int indexOf(List<CodeValue> values, CodeValue value, boolean byName) {
        for (int j = 0; j < values.size(); j++) {
            if (byName ? Objects.equals(values.get(j).codeName(), value.codeName())
                    : Objects.equals(values.get(j).codeValue(), value.codeValue())) return j;
        }
        return -1;
    }

    /** A name with its white space removed, as the comparison reads it. */
    private static String normal(String name) { return name.replaceAll("\\s+", ""); }
}
