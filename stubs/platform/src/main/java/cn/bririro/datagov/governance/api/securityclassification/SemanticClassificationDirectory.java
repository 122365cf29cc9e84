// Stand-in for the governance service's semantic classification directory API, called members only.
package cn.bririro.datagov.governance.api.securityclassification;

import java.io.Serializable;
import java.util.List;

public interface SemanticClassificationDirectory {

    /** The fields of one table with the classification and level vocabularies. */
    Context current(String tableId);

    record Field(String key, String name, String dataType, String description, boolean restricted,
                 boolean labeled) implements Serializable {}

    record Vocabulary(String key, String name) implements Serializable {}

    record Context(String tableId, List<Field> fields, List<Vocabulary> classifications, List<Vocabulary> levels,
                   String contextSha256) implements Serializable {}
}
