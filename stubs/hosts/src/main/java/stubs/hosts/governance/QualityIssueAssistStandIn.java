// Stand-in provider of the governance quality-issue assist directory, answering from the seeded evaluations.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.qualityissue.QualityIssueAssistDirectory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class QualityIssueAssistStandIn implements QualityIssueAssistDirectory {
    record Evaluation(long id, String basis, String name, String targetFqn, String severity, String reasonCode,
                      Instant evaluatedAt, List<Long> ownerIds) {}

    private final GovernanceSeed seed;

    public QualityIssueAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** The chosen owners must be candidates of the evaluation's department. */
    @Override
    public Context current(Selection selection) {
        Evaluation e = seed.one("/qualityEvaluations", "id", selection.evaluationId(), Evaluation.class);
        List<Owner> owners = new ArrayList<>();
        for (long id : selection.ownerIds()) {
            if (!e.ownerIds().contains(id)) throw GovernanceSeed.refused("owner " + id);
            owners.add(new Owner("U" + (owners.size() + 1), id));
        }
        Evidence evidence = new Evidence(e.basis(), e.name(), e.targetFqn(), e.severity(), e.reasonCode(), e.evaluatedAt());
        return new Context(selection, evidence, List.copyOf(owners), GovernanceSeed.sha256(selection, evidence, owners));
    }
}
