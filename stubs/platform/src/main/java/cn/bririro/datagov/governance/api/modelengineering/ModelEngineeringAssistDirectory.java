// Stand-in for the governance service's model-engineering assist directory API, called members only.
package cn.bririro.datagov.governance.api.modelengineering;

import java.io.Serializable;
import java.util.List;

public interface ModelEngineeringAssistDirectory {

    /** The physical tables of one source snapshot of a model engineering. */
    Context current(long engineeringId, long snapshotId);

    /** nullable is null when the snapshot did not record it (nullableState UNKNOWN). */
    record Column(String key, String code, String name, String dataType, String nullableState, Boolean nullable)
            implements Serializable {}

    record Table(String key, String code, String name, List<Column> columns) implements Serializable {}

    record Context(long engineeringId, long sourceSnapshotId, boolean currentPhysicalVerified, List<Table> tables,
                   String contextSha256) implements Serializable {}

    record NameDraft(String key, String name, String description) implements Serializable {}

    record RelationDraft(String sourceKey, String targetKey, String description) implements Serializable {}
}
