// Stand-in for the dataops service's batch-job run assist directory API, called members only.
package cn.bririro.datagov.dataops.api.batchjob;

import java.io.Serializable;
import java.util.List;

public interface BatchJobRunAssistDirectory {

    /** The saved observations of one scheduled node of a batch-job run as facts F1..F8. */
    Context current(Selection selection);

    record Selection(long runId, String nodeCode) implements Serializable {}

    record Fact(String key, String name, String value) implements Serializable {}

    /** checks: the conditions the original record sets for its review. */
    record Context(Selection selection, String fingerprint, List<Fact> facts, List<String> checks, String boundary)
            implements Serializable {}
}
