/*
 * Record shapes for the external component observation endpoints: a node selection by id and
 * version, paged node candidates, and the context of state, facts, freshness and health returned
 * for a selection.
 */
package cn.bririro.datagov.integration.collectionnode;

import java.util.List;

public final class ComponentNodeObservationApi {
    private ComponentNodeObservationApi() {}

    /**
     * The node id travels as a string, paired with the version the caller selected.
     */
    public record Selection(String nodeId, long nodeVersion) {}

    public record Candidate(
            String nodeId,
            String name,
            long nodeVersion,
            String role,
            String platformStatus) {}

    public record Page(long total, List<Candidate> items) {}

    public record Fact(String key, String kind, String value) {}

    public record Context(
            Selection selection,
            String fingerprint,
            String state,
            List<Fact> facts,
            String freshness,
            String liveHealth,
            boolean explainable) {}
}
