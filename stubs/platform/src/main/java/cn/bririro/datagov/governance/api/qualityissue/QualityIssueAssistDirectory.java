// Stand-in for the governance service's quality-issue assist directory API, called members only.
package cn.bririro.datagov.governance.api.qualityissue;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

public interface QualityIssueAssistDirectory {

    /** One registered evaluation with the chosen owner candidates of its department. */
    Context current(Selection selection);

    record Selection(long evaluationId, List<Long> ownerIds) implements Serializable {}

    /** basis: REGISTERED_EVALUATION or REGISTERED_VALIDATION. */
    record Evidence(String basis, String name, String targetFqn, String severity, String reasonCode,
                    Instant evaluatedAt) implements Serializable {}

    record Owner(String key, long userId) implements Serializable {}

    record Context(Selection selection, Evidence evidence, List<Owner> owners, String fingerprint)
            implements Serializable {}
}
