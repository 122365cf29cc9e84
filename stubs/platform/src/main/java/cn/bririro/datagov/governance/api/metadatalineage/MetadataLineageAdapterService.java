// Stand-in for the governance service's metadata lineage adapter API.
package cn.bririro.datagov.governance.api.metadatalineage;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

public interface MetadataLineageAdapterService {

    CandidatePage candidates(CandidateQuery query);

    LineageGraph lineage(LineageQuery query);

    /** The controlled entry to the metadata platform's own pages. */
    ControlledLaunch launch();

    enum EntityType { TABLE, PIPELINE, DASHBOARD }

    record CandidateQuery(EntityType entityType, int limit, String after, String keyword) implements Serializable {}

    record Candidate(String externalId, EntityType entityType, String name, String displayName,
                     String fullyQualifiedName, LocalDateTime updatedAt) implements Serializable {}

    record CandidatePage(List<Candidate> items, String before, String after) implements Serializable {}

    /** Depths are 0 to 3. */
    record LineageQuery(EntityType entityType, String externalId, int upstreamDepth, int downstreamDepth)
            implements Serializable {}

    record LineageNode(String externalId, EntityType entityType, String name, String displayName,
                       String fullyQualifiedName) implements Serializable {}

    record LineageEdge(String fromExternalId, String toExternalId) implements Serializable {}

    record FieldMapping(String fromExternalId, String fromField, String toExternalId, String toField)
            implements Serializable {}

    record LineageGraph(LineageNode root, List<LineageNode> nodes, List<LineageEdge> upstreamEdges,
                        List<LineageEdge> downstreamEdges, List<FieldMapping> fieldMappings, int upstreamDepth,
                        int downstreamDepth, boolean truncated, LocalDateTime observedAt) implements Serializable {}

    record ControlledLaunch(String componentKey, String url, boolean repeatLoginRequired, String notice)
            implements Serializable {}
}
