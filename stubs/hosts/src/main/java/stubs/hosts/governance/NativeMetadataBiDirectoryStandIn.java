// Stand-in provider of the governance service's native BI metadata directory: answers the tables registered with NativeBiTables.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.nativemetadata.NativeMetadataBiDirectory;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(group = "aixun-datagov-native-bi-directory", version = "1.0.0")
public class NativeMetadataBiDirectoryStandIn implements NativeMetadataBiDirectory {
    private final NativeBiTables tables;

    public NativeMetadataBiDirectoryStandIn(NativeBiTables tables) { this.tables = tables; }

    /** The registered table's snapshot, for an actor of its organisation; null otherwise. */
    @Override
    public Target resolve(Query query) {
        var found = query == null || query.actorId() <= 0 ? null : tables.find(query.tableId(), query.departmentId());
        return found == null ? null : found.target();
    }
}
