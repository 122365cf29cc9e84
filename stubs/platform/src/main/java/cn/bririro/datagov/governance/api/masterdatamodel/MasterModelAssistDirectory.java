// Stand-in for the governance service's master-data model assist directory API, called members only.
package cn.bririro.datagov.governance.api.masterdatamodel;

import java.io.Serializable;
import java.util.List;

public interface MasterModelAssistDirectory {

    /** The saved structure of one master model version. */
    Context current(Selection selection);

    /** The candidates that apply to the caller's unsaved draft of the context the hash names, with their warnings. */
    List<Candidate> validate(Validation validation);

    /** mode: OBJECTS or RELATIONS. */
    record Selection(long modelId, long version, String mode) implements Serializable {}

    record Attribute(String attributeCode, String attributeName, String dataType, boolean businessKey,
                     boolean required) implements Serializable {}

    record ModelObject(String objectCode, String objectName, String objectType, String parentObjectCode,
                       List<Attribute> attributes) implements Serializable {}

    record Relation(String relationCode, String relationType, String sourceObjectCode, String targetObjectCode,
                    boolean directed, String effectiveFrom, String effectiveTo) implements Serializable {}

    /** The editor's unsaved structure. */
    record Draft(List<ModelObject> objects, List<Relation> relations) implements Serializable {}

    record Candidate(String kind, String operation, String objectCode, ModelObject object, Attribute attribute,
                     Relation relation, String reason, List<String> evidenceKeys, List<String> warnings)
            implements Serializable {}

    record Validation(Selection selection, String contextSha256, Draft draft, List<Candidate> candidates)
            implements Serializable {}

    record SavedObject(String key, String objectCode, String objectName, String objectType, String parentObjectCode,
                       List<Attribute> attributes) implements Serializable {}

    record SavedRelation(String key, Relation relation) implements Serializable {}

    record Context(Selection selection, String status, String domainCode, String domainName,
                   List<SavedObject> objects, List<SavedRelation> relations, String scopeNote, String contextSha256)
            implements Serializable {}
}
