// Stand-in for the governance service's external-standard assist directory API, called members only.
package cn.bririro.datagov.governance.api.externalstandard;

import java.io.Serializable;
import java.util.List;

public interface ExternalStandardAssistDirectory {

    /** The clauses of one external standard with those of the compared standard (COMPARE) or of the mapping target (MAPPING). */
    Context current(Selection selection);

    /** mode: COMPARE (otherStandardId) or MAPPING (targetId). */
    record Selection(long standardId, String mode, Long otherStandardId, Long targetId) implements Serializable {}

    record Clause(String key, String number, String heading, String text, String reliability)
            implements Serializable {}

    record Difference(String key, String kind, String leftKey, String rightKey) implements Serializable {}

    /** evidenceLevel: PARSED_TEXT (clauses parsed) or DIRECTORY_ONLY (only the catalog entry). */
    record Target(String label, String evidenceLevel, String summary, List<Clause> clauses) implements Serializable {}

    record Context(Selection selection, String scopeNote, List<Clause> sourceClauses, List<Clause> otherClauses,
                   List<Difference> differences, Target target, String contextSha256) implements Serializable {}
}
