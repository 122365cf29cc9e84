// Stand-in provider of the governance master-source authority directory, answering from the seeded sources and rules and checking a proposal as the rule's save would.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.masterdatasource.MasterSourceAuthorityDirectory;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class MasterSourceAuthorityStandIn implements MasterSourceAuthorityDirectory {
    record Attribute(long attributeId, String attributeType, List<RegisteredSource> sources, List<AuthorityRule> rules) {}

    record RegisteredSource(long sourceId, String status, String reliability, String collectionMethod,
                            String frequencyUnit, Integer frequencyInterval, LocalDate effectiveFrom, LocalDate effectiveTo) {}

    record AuthorityRule(long authorityId, long sourceId, int priority, LocalDate effectiveFrom, LocalDate effectiveTo) {}

    private final GovernanceSeed seed;

    public MasterSourceAuthorityStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** Findings: the other rules whose period overlaps the edited one, and those of the same source. */
    @Override
    public Context current(Selection selection) {
        Attribute attribute = seed.one("/masterSources", "attributeId", selection.attributeId(), Attribute.class);
        if (selection.effectiveFrom() == null || selection.effectiveTo() != null
                && !selection.effectiveTo().isAfter(selection.effectiveFrom())) {
            throw GovernanceSeed.refused("authority period");
        }
        List<Source> sources = new ArrayList<>();
        for (RegisteredSource s : attribute.sources()) {
            sources.add(new Source("S" + (sources.size() + 1), s.sourceId(), s.status(), s.reliability(),
                    s.collectionMethod(), s.frequencyUnit(), s.frequencyInterval(), s.effectiveFrom(), s.effectiveTo()));
        }
        List<Rule> rules = new ArrayList<>();
        List<Finding> findings = new ArrayList<>();
        for (AuthorityRule r : attribute.rules()) {
            String key = "R" + (rules.size() + 1);
            String sourceKey = sources.stream().filter(s -> s.sourceId() == r.sourceId()).map(Source::key)
                    .findFirst().orElse(null);
            rules.add(new Rule(key, r.authorityId(), sourceKey, r.priority(), r.effectiveFrom(), r.effectiveTo()));
            if (!Objects.equals(r.authorityId(), selection.authorityId()) && overlaps(r, selection)) {
                findings.add(new Finding(Objects.equals(r.sourceId(), selection.sourceId())
                        ? "SAME_SOURCE_OVERLAP" : "PERIOD_OVERLAP", key));
            }
        }
        return new Context(selection, attribute.attributeType(), List.copyOf(sources), List.copyOf(rules),
                List.copyOf(findings), GovernanceSeed.sha256(selection, attribute.attributeType(), sources, rules, findings));
    }

    /** Refuses a stale binding, a source the attribute does not register, and a priority an overlapping rule holds. */
    @Override
    public Proposal validate(Adoption adoption) {
        Selection selection = adoption.binding().selection();
        Context context = current(selection);
        Proposal proposal = adoption.proposal();
        if (!context.fingerprint().equals(adoption.binding().fingerprint())
                || context.sources().stream().noneMatch(s -> s.sourceId().equals(selection.sourceId()))
                || proposal.priority() < 1 || proposal.priority() > 10000
                || proposal.reason() == null || proposal.reason().isBlank() || proposal.reason().length() > 500) {
            throw GovernanceSeed.refused("authority proposal");
        }
        Attribute attribute = seed.one("/masterSources", "attributeId", selection.attributeId(), Attribute.class);
        boolean taken = attribute.rules().stream().anyMatch(r -> !Objects.equals(r.authorityId(), selection.authorityId())
                && overlaps(r, selection) && (r.priority() == proposal.priority()
                || Objects.equals(r.sourceId(), selection.sourceId())));
        if (taken) throw GovernanceSeed.refused("an overlapping rule holds this priority or source");
        return new Proposal(proposal.priority(), proposal.reason().trim());
    }

    /** Periods are [from, to); an empty to is open. */
    private static boolean overlaps(AuthorityRule r, Selection s) {
        return (s.effectiveTo() == null || r.effectiveFrom().isBefore(s.effectiveTo()))
                && (r.effectiveTo() == null || s.effectiveFrom().isBefore(r.effectiveTo()));
    }
}
