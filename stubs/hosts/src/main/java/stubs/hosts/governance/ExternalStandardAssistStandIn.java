// Stand-in provider of the governance external-standard assist directory, answering from the seeded standards and mapping targets.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.externalstandard.ExternalStandardAssistDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class ExternalStandardAssistStandIn implements ExternalStandardAssistDirectory {
    record Standard(long id, String label, String reliability, List<SeedClause> clauses) {}

    record SeedClause(String number, String heading, String text, String reliability) {}

    record MappingTarget(long id, String label, String evidenceLevel, String summary, List<SeedClause> clauses) {}

    private final GovernanceSeed seed;

    public ExternalStandardAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    /**
     * Source clauses are C keys, compared clauses R keys, target clauses T keys. COMPARE pairs clauses by number:
     * CHANGED (text differs), REMOVED (only in the source), ADDED (only in the other standard).
     */
    @Override
    public Context current(Selection selection) {
        Standard source = seed.one("/externalStandards", "id", selection.standardId(), Standard.class);
        List<Clause> sourceClauses = clauses("C", source.clauses(), source.reliability());
        if ("COMPARE".equals(selection.mode()) && selection.otherStandardId() != null && selection.targetId() == null) {
            Standard other = seed.one("/externalStandards", "id", selection.otherStandardId(), Standard.class);
            List<Clause> otherClauses = clauses("R", other.clauses(), other.reliability());
            List<Difference> differences = new ArrayList<>();
            for (Clause c : sourceClauses) {
                Clause r = otherClauses.stream().filter(x -> x.number().equals(c.number())).findFirst().orElse(null);
                if (r == null) differences.add(new Difference("D" + (differences.size() + 1), "REMOVED", c.key(), null));
                else if (!Objects.equals(r.text(), c.text())) {
                    differences.add(new Difference("D" + (differences.size() + 1), "CHANGED", c.key(), r.key()));
                }
            }
            for (Clause r : otherClauses) {
                if (sourceClauses.stream().noneMatch(c -> c.number().equals(r.number()))) {
                    differences.add(new Difference("D" + (differences.size() + 1), "ADDED", null, r.key()));
                }
            }
            String note = source.label() + "与" + other.label() + "按条款编号对照";
            return new Context(selection, note, sourceClauses, otherClauses, List.copyOf(differences), null,
                    GovernanceSeed.sha256(selection, note, sourceClauses, otherClauses, differences));
        }
        if (!"MAPPING".equals(selection.mode()) || selection.targetId() == null || selection.otherStandardId() != null) {
            throw GovernanceSeed.refused("standard selection");
        }
        MappingTarget t = seed.one("/standardTargets", "id", selection.targetId(), MappingTarget.class);
        Target target = new Target(t.label(), t.evidenceLevel(), t.summary(), clauses("T", t.clauses(), null));
        String note = source.label() + "条款映射到" + t.label();
        return new Context(selection, note, sourceClauses, List.of(), List.of(), target,
                GovernanceSeed.sha256(selection, note, sourceClauses, target));
    }

    private static List<Clause> clauses(String prefix, List<SeedClause> rows, String reliability) {
        List<Clause> result = new ArrayList<>();
        for (SeedClause c : rows) {
            result.add(new Clause(prefix + (result.size() + 1), c.number(), c.heading(), c.text(),
                    c.reliability() != null ? c.reliability() : reliability));
        }
        return List.copyOf(result);
    }
}
