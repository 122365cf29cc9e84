// Stand-in for the governance service's workbench-rules directory API, called members only.
package cn.bririro.datagov.governance.api;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

/** The published rules in force for the calling user on one workbench tool. */
public interface WorkbenchRulesDirectory {

    /** The organization's rules and the personal rules asked for, checked now for the calling user. */
    Snapshot current(String tool, List<Reference> personal);

    record Snapshot(long actorId, long departmentId, String tool, Instant checkedAt, List<Rule> rules)
            implements Serializable {}

    /** scope: ORGANIZATION or PERSONAL. */
    record Rule(Reference reference, String title, String scope, List<Constraint> constraints)
            implements Serializable {}

    /** A published rule document pinned by id, version and the hash of its document. */
    record Reference(String id, long version, String hash) implements Serializable {}

    /** One checkable constraint of a rule; see {@link WorkbenchRuleContract} for its operators. */
    record Constraint(String id, List<String> tools, String field, String operator, List<String> values,
                      String message) implements Serializable {}
}
