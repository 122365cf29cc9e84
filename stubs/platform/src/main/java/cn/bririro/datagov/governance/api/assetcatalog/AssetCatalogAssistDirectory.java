// Stand-in for the governance service's asset-catalog assist directory API, called members only.
package cn.bririro.datagov.governance.api.assetcatalog;

import java.io.Serializable;
import java.util.List;

public interface AssetCatalogAssistDirectory {

    /** The selected catalog nodes as the catalog tree holds them now, with their per-request N keys. */
    Context current(Selection selection);

    /** mode: CREATE, UPDATE or MOVE; nodeIds: the catalog nodes the form works on. */
    record Selection(String mode, List<Long> nodeIds) implements Serializable {}

    record Node(String key, String name, String description, String parentKey, boolean parentVisible,
                boolean eligibleParent) implements Serializable {}

    record Context(Selection selection, boolean rootAllowed, String scopeNote, List<String> collisions,
                   List<Node> nodes, String contextSha256) implements Serializable {}
}
