// Stand-in for the governance service's metadata projection API.
package cn.bririro.datagov.governance.api;

import java.io.Serializable;

/** An external entity seen by a run: its id, type and FQN, and the lineage counted around it. */
public record MetadataProjectionCommand(String sourceKind, long sourceRunId, String openMetadataEntityId,
                                        String entityType, String fullyQualifiedName, int upstreamCount,
                                        int downstreamCount, String status, String requestId)
        implements Serializable {}
