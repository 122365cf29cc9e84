// Stand-in provider of the governance asset-catalog assist directory, answering from the seeded catalog tree.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.assetcatalog.AssetCatalogAssistDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class AssetCatalogAssistStandIn implements AssetCatalogAssistDirectory {
    record CatalogNode(long id, String name, String description, Long parentId, boolean maintainable) {}

    private final GovernanceSeed seed;

    public AssetCatalogAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        if (!Set.of("CREATE", "UPDATE", "MOVE").contains(selection.mode()) || selection.nodeIds().isEmpty()) {
            throw GovernanceSeed.refused("catalog selection");
        }
        List<CatalogNode> tree = seed.list("/catalog/nodes", CatalogNode.class);
        List<CatalogNode> chosen = selection.nodeIds().stream().map(id -> tree.stream()
                .filter(n -> n.id() == id).findFirst().orElseThrow(() -> GovernanceSeed.refused("catalog node " + id)))
                .toList();
        List<Node> nodes = new ArrayList<>();
        for (CatalogNode node : chosen) {
            int parent = node.parentId() == null ? -1 : selection.nodeIds().indexOf(node.parentId());
            nodes.add(new Node(key(selection.nodeIds().indexOf(node.id())), node.name(), node.description(),
                    parent < 0 ? null : key(parent), node.parentId() == null || parent >= 0, node.maintainable()));
        }
        // Names the selection shares with any other node of the tree: a clue, not a proof of the same meaning.
        List<String> collisions = chosen.stream().map(CatalogNode::name).distinct()
                .filter(name -> tree.stream().filter(n -> n.name().equals(name)).count() > 1).sorted().toList();
        boolean rootAllowed = !"UPDATE".equals(selection.mode()) && seed.value("/catalog/rootMaintainable", Boolean.class);
        String scope = "仅含所选" + nodes.size() + "个目录节点，未选择的祖先与兄弟节点不展示";
        return new Context(selection, rootAllowed, scope, collisions, List.copyOf(nodes),
                GovernanceSeed.sha256(selection, rootAllowed, scope, collisions, nodes));
    }

    private static String key(int index) { return "N" + (index + 1); }
}
