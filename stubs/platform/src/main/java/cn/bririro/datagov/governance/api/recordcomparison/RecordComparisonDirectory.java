// Stand-in for the governance service's term and code-set comparison directory API, called members only.
package cn.bririro.datagov.governance.api.recordcomparison;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface RecordComparisonDirectory {

    /** The compared terms (P37) or code sets (P39) and the comparison facts between them. */
    Context current(Selection selection);

    record Selection(String pageId, List<Long> objectIds) implements Serializable {}

    /** key: E with a number; leftKey/rightKey: the compared subjects (rightKey null when one side is missing). */
    record Fact(String key, String kind, String leftKey, String rightKey, List<String> details)
            implements Serializable {}

    record Subject(String key, String label, Map<String, String> attributes) implements Serializable {}

    record Context(Selection selection, String sourceLabel, String scopeNote, List<Fact> facts,
                   List<Subject> subjects, String contextSha256) implements Serializable {}
}
