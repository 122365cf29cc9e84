// Stand-in provider of the governance metadata graph directory, answering from the seeded relation and lineage snapshots.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.metadatagraph.MetadataGraphDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class MetadataGraphStandIn implements MetadataGraphDirectory {
    record Snapshot(long snapshotId, String pageId, String mode, boolean truncated, List<GraphNode> nodes,
                    List<Edge> edges) {}

    record GraphNode(String fqn, String label, String type) {}

    record Edge(String kind, String from, String to, String fromField, String toField, Integer distance) {}

    private final GovernanceSeed seed;

    public MetadataGraphStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        Snapshot s = seed.one("/graphs", "snapshotId", selection.snapshotId(), Snapshot.class);
        if (!s.pageId().equals(selection.pageId()) || !s.mode().equals(selection.mode())) {
            throw GovernanceSeed.refused("graph snapshot " + s.snapshotId() + " is not " + selection.mode());
        }
        List<String> fqns = s.nodes().stream().map(GraphNode::fqn).toList();
        List<Node> nodes = s.nodes().stream()
                .map(n -> new Node("N" + (fqns.indexOf(n.fqn()) + 1), n.label(), n.type())).toList();
        List<Fact> facts = new ArrayList<>();
        for (Edge e : s.edges()) {
            facts.add(new Fact("E" + (facts.size() + 1), e.kind(), "N" + (fqns.indexOf(e.from()) + 1),
                    e.to() == null ? null : "N" + (fqns.indexOf(e.to()) + 1), e.fromField(), e.toField(), e.distance()));
        }
        String note = "快照" + s.snapshotId() + "内登记的" + (s.truncated() ? "部分" : "全部") + "边，不代表实际作业执行";
        return new Context(s.pageId(), s.snapshotId(), s.mode(), nodes, List.copyOf(facts), note, s.truncated(),
                GovernanceSeed.sha256(selection, nodes, facts, note, s.truncated()));
    }
}
