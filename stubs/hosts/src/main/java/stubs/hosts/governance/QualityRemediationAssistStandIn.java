// Stand-in provider of the governance quality-remediation assist directory, answering from the seeded issues and root causes.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.qualityremediation.QualityRemediationAssistDirectory;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class QualityRemediationAssistStandIn implements QualityRemediationAssistDirectory {
    record IssueRow(long id, long version, String title, String targetFqn, String severity, List<Cause> rootCauses) {}

    record Cause(long id, long version, boolean confirmed, String category, String conclusion, String reason) {}

    private final GovernanceSeed seed;

    public QualityRemediationAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** Only a root cause a person confirmed is handed out. */
    @Override
    public Context current(Selection selection) {
        IssueRow issue = seed.one("/qualityIssues", "id", selection.issueId(), IssueRow.class);
        Cause cause = issue.rootCauses().stream().filter(c -> c.id() == selection.rootCauseId() && c.confirmed())
                .findFirst().orElseThrow(() -> GovernanceSeed.refused("root cause " + selection.rootCauseId()));
        Issue registered = new Issue(issue.title(), issue.targetFqn(), issue.severity());
        RootCause root = new RootCause(cause.category(), cause.conclusion(), cause.reason());
        return new Context(selection, registered, root, new Binding(issue.version(), cause.version(),
                GovernanceSeed.sha256(selection, issue.version(), cause.version(), registered, root)));
    }
}
