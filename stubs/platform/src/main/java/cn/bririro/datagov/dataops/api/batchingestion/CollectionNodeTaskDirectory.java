// Stand-in for the dataops service's collection-task directory API, called members only.
package cn.bririro.datagov.dataops.api.batchingestion;

import java.io.Serializable;

public interface CollectionNodeTaskDirectory {

    /** The current requirements of a collection task, or null when there is no such task. */
    Requirement current(String taskId, long version);

    /**
     * What a collection task needs of a node, owned by an actor of a department; fingerprint is the SHA-256 (lower
     * hex) of the requirement.
     */
    record Requirement(String taskId, long version, long actorId, long deptId, String sourceConnector,
                       String targetConnector, String mode, int parallelism, String fingerprint)
            implements Serializable {}
}
