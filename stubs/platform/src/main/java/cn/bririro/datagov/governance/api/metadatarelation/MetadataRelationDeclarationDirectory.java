// Stand-in for the governance service's metadata relation-declaration directory API, called members only.
package cn.bririro.datagov.governance.api.metadatarelation;

import java.io.Serializable;
import java.util.List;

public interface MetadataRelationDeclarationDirectory {

    /** The selected tables, their fields and the structural facts between them. */
    Context current(Selection selection);

    /** The candidates the relation rules accept for the context the hash names; refuses any other. */
    List<Candidate> validate(Validation validation);

    record Selection(List<String> tableIds) implements Serializable {}

    /** field is null for a table-level endpoint. */
    record Endpoint(String key, String label, String type, String field, Integer precision, Integer scale,
                    Boolean nullable, boolean restricted) implements Serializable {}

    record Fact(String key, String kind, String leftKey, String rightKey, String detail) implements Serializable {}

    record Candidate(String leftKey, String rightKey, String kind, List<String> evidenceKeys, String reason)
            implements Serializable {}

    record Validation(Selection selection, String contextSha256, List<Candidate> candidates) implements Serializable {}

    record Context(Selection selection, List<Endpoint> endpoints, List<Fact> facts, String scopeNote,
                   String contextSha256) implements Serializable {}
}
