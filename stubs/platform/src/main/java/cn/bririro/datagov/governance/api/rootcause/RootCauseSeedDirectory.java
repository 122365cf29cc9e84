// Stand-in for the governance service's root-cause seed directory API, called members only.
package cn.bririro.datagov.governance.api.rootcause;

import java.io.Serializable;
import java.util.List;

public interface RootCauseSeedDirectory {

    /** The selected issue's upstream lineage and scan differences as facts, and the upstream nodes they point at. */
    Context current(Selection selection);

    record Selection(long issueId) implements Serializable {}

    /** One observation: F1..Fn. */
    record Fact(String key, String kind, String subject, String detail) implements Serializable {}

    /** An upstream node with scan differences: C1..Cn, with the keys of all its facts. */
    record Candidate(String key, String node, int distance, List<String> evidenceKeys) implements Serializable {}

    record Context(Selection selection, String fingerprint, List<Fact> facts, List<Candidate> candidates,
                   String observationScope) implements Serializable {}
}
