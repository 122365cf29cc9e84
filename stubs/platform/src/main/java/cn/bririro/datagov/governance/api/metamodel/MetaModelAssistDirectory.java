// Stand-in for the governance service's meta-model assist directory API, called members only.
package cn.bririro.datagov.governance.api.metamodel;

import java.io.Serializable;
import java.util.List;

public interface MetaModelAssistDirectory {

    /** The saved definition of one meta-model, the field types, the chosen relation targets and the references to it. */
    Context current(Selection selection);

    record Selection(String modelCode, String entityType, List<String> targetCodes) implements Serializable {}

    record Attribute(String key, String code, String name, String propertyType, boolean required,
                     boolean multiValued) implements Serializable {}

    record Relation(String key, String code, String name, String relationType, String targetModelCode,
                    boolean required) implements Serializable {}

    record FieldType(String key, String name, String description) implements Serializable {}

    record Target(String key, String code, String name, String status) implements Serializable {}

    /** A relation of another model of this domain that points at the selected model. */
    record Reference(String key, String modelCode, String relationCode) implements Serializable {}

    record Context(Selection selection, String modelName, String status, String externalImpact,
                   List<Attribute> attributes, List<Relation> relations, List<FieldType> fieldTypes,
                   List<Target> targets, List<Reference> references, boolean referencesTruncated, String scopeNote,
                   String contextSha256) implements Serializable {}
}
