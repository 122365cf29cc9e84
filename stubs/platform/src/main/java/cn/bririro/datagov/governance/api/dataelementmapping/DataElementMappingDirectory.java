// Stand-in for the governance service's data-element mapping directory API, called members only.
package cn.bririro.datagov.governance.api.dataelementmapping;

import java.io.Serializable;
import java.util.List;

public interface DataElementMappingDirectory {

    /** The element and the selected table fields as they stand now, with structural facts per field. */
    Context current(Selection selection);

    record Selection(long elementId, String tableId, List<String> fieldNames) implements Serializable {}

    record Reference(Selection selection, String contextSha256) implements Serializable {}

    record Element(String name, String dataType, List<String> constraintKinds) implements Serializable {}

    record Field(String name, String dataType, String comment) implements Serializable {}

    record Fact(String key, String fieldName, String kind, String detail) implements Serializable {}

    record Context(Reference reference, Element element, List<Field> fields, List<Fact> facts, String scopeNote)
            implements Serializable {}
}
