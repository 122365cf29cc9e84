// Stand-in for the dataops service's engineering-context directory API, called members only.
package cn.bririro.datagov.dataops.api.engineering;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The verified evidence (target, sources, authorized facts) behind an engineering draft, pinned by the SHA-256 of
 * its content, and the dataops checks of a candidate against it. A validate call throws when the candidate does
 * not fit the bound context.
 */
public interface EngineeringContextDirectory {

    Context current(Selection selection);

    void validateBatch(Binding binding, Map<String, Object> candidate);

    void validateCleaning(Binding binding, Map<String, Object> candidate);

    void validateLayer(Binding binding, Map<String, Object> candidate);

    void validateSchedule(Binding binding, Map<String, Object> candidate);

    void validateTableStructure(Binding binding, Map<String, Object> candidate);

    void validateVisual(Binding binding, Map<String, Object> candidate);

    /**
     * What the user chose as evidence for one engineering type. Only the part of that type is set; the detail
     * maps are read by the dataops service.
     */
    record Selection(String type, Reference editedObject, List<Reference> references, BatchSelection batch,
                     Map<String, Object> tableStructure, Map<String, Object> cleaning, Map<String, Object> visual,
                     Map<String, Object> layer) implements Serializable {}

    /** A chosen object (task, schedule, governance object) with the execution options fixed by hand. */
    record Reference(String kind, String id, Map<String, Object> executionOptions) implements Serializable {}

    record BatchSelection(String sourceId, String sourceObject, String resourceId, String targetObject)
            implements Serializable {}

    /** A verified engineering context, pinned by the hash of its content. */
    record Binding(Selection selection, String contextSha256) implements Serializable {}

    record Context(Selection selection, String contextSha256, Target target, List<Source> sources,
                   List<Fact> facts, Map<String, Object> layer) implements Serializable {}

    record Target(String type, String resourceId, long resourceVersion, String spaceId, long spaceVersion)
            implements Serializable {}

    record Source(String key, String id, String database, String table, String name, long version,
                  String fingerprint, List<Field> sourceFields, List<Field> proposedTargetFields)
            implements Serializable {}

    /** key EDITED marks the edited object itself; state AUTHORIZED the facts a candidate may reference. */
    record Fact(String key, String kind, String id, String version, String state, String capability,
                List<Field> fields) implements Serializable {}

    record Field(String name, String type, Boolean nullable, Integer precision, Integer scale)
            implements Serializable {}
}
