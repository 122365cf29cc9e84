// Stand-in for the governance service's metadata-completion directory API, called members only.
package cn.bririro.datagov.governance.api.metadataquality;

import java.io.Serializable;
import java.util.List;

public interface MetadataCompletionDirectory {

    /** The selected objects with their missing business metadata, and the selected glossary terms. */
    Context current(Selection selection);

    record Selection(List<String> tableIds, List<Long> termIds) implements Serializable {}

    record Target(String entityType, String fullyQualifiedName) implements Serializable {}

    record Field(String name, String dataType) implements Serializable {}

    /** missing: the absent business fields among displayName, description and glossaryTerms. */
    record Item(String key, Target target, String objectLabel, List<String> missing, List<Field> fields)
            implements Serializable {}

    record Term(String key, String label) implements Serializable {}

    record Context(Selection selection, List<Item> items, List<Term> terms, String scopeNote, String contextSha256)
            implements Serializable {}
}
