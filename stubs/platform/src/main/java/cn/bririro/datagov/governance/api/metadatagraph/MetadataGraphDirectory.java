// Stand-in for the governance service's metadata graph directory API, called members only.
package cn.bririro.datagov.governance.api.metadatagraph;

import java.io.Serializable;
import java.util.List;

public interface MetadataGraphDirectory {

    /** The relation (P27) or lineage (P28) graph of one saved snapshot. */
    Context current(Selection selection);

    record Selection(String pageId, Long snapshotId, String mode) implements Serializable {}

    record Node(String key, String label, String type) implements Serializable {}

    /** toKey is null for a fact about one node; distance is the hop count from the snapshot's root, when known. */
    record Fact(String key, String kind, String fromKey, String toKey, String fromField, String toField,
                Integer distance) implements Serializable {}

    record Context(String pageId, Long snapshotId, String mode, List<Node> nodes, List<Fact> facts,
                   String scopeNote, boolean truncated, String contextSha256) implements Serializable {}
}
