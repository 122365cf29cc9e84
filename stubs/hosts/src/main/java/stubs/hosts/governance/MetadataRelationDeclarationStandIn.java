// Stand-in provider of the governance relation-declaration directory, answering from the seeded tables and checking candidates by the relation rules.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.metadatarelation.MetadataRelationDeclarationDirectory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class MetadataRelationDeclarationStandIn implements MetadataRelationDeclarationDirectory {
    private final GovernanceSeed seed;

    public MetadataRelationDeclarationStandIn(GovernanceSeed seed) { this.seed = seed; }

    /**
     * Endpoints: each selected table (T1) and its fields (T1_F1). Facts: one per table (its structure) and one per
     * pair of same-named fields of two selected tables.
     */
    @Override
    public Context current(Selection selection) {
        if (selection.tableIds().isEmpty() || new HashSet<>(selection.tableIds()).size() != selection.tableIds().size()) {
            throw GovernanceSeed.refused("relation selection");
        }
        List<Endpoint> endpoints = new ArrayList<>();
        List<Fact> facts = new ArrayList<>();
        List<GovernanceSeed.Table> tables = selection.tableIds().stream().map(seed::table).toList();
        for (int t = 0; t < tables.size(); t++) {
            GovernanceSeed.Table table = tables.get(t);
            endpoints.add(new Endpoint("T" + (t + 1), table.fqn(), "TABLE", null, null, null, null, false));
            for (int f = 0; f < table.fields().size(); f++) {
                GovernanceSeed.Field field = table.fields().get(f);
                endpoints.add(new Endpoint("T" + (t + 1) + "_F" + (f + 1), table.name() + "." + field.name(),
                        field.dataType(), field.name(), field.precision(), field.scale(), field.nullable(),
                        field.restricted()));
            }
            facts.add(new Fact("S" + (facts.size() + 1), "TABLE_STRUCTURE", "T" + (t + 1), null,
                    table.fields().size() + "个字段"));
        }
        for (int a = 0; a < tables.size(); a++) {
            for (int b = a + 1; b < tables.size(); b++) {
                for (int i = 0; i < tables.get(a).fields().size(); i++) {
                    for (int j = 0; j < tables.get(b).fields().size(); j++) {
                        GovernanceSeed.Field left = tables.get(a).fields().get(i);
                        GovernanceSeed.Field right = tables.get(b).fields().get(j);
                        if (left.name().equals(right.name())) {
                            facts.add(new Fact("S" + (facts.size() + 1), "SAME_FIELD_NAME", "T" + (a + 1) + "_F" + (i + 1),
                                    "T" + (b + 1) + "_F" + (j + 1), left.dataType() + " / " + right.dataType()));
                        }
                    }
                }
            }
        }
        String note = "只含所选表的结构与同名字段，不含数据值或运行血缘";
        return new Context(selection, List.copyOf(endpoints), List.copyOf(facts), note,
                GovernanceSeed.sha256(selection, endpoints, facts, note));
    }

    /** RELATED_TO joins two endpoints of the same granularity; DECLARES_DEPENDENCY joins two tables. */
    @Override
    public List<Candidate> validate(Validation validation) {
        Context context = current(validation.selection());
        if (!context.contextSha256().equals(validation.contextSha256())) throw GovernanceSeed.refused("context changed");
        Map<String, Endpoint> endpoints = context.endpoints().stream()
                .collect(Collectors.toMap(Endpoint::key, Function.identity()));
        for (Candidate c : validation.candidates()) {
            Endpoint left = endpoints.get(c.leftKey());
            Endpoint right = endpoints.get(c.rightKey());
            boolean valid = left != null && right != null && !left.restricted() && !right.restricted()
                    && ("RELATED_TO".equals(c.kind()) ? (left.field() == null) == (right.field() == null)
                    : "DECLARES_DEPENDENCY".equals(c.kind()) && left.field() == null && right.field() == null);
            if (!valid) throw GovernanceSeed.refused("relation candidate " + c.leftKey() + "-" + c.rightKey());
        }
        return validation.candidates();
    }
}
