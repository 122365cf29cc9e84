// Stand-in for the governance service's registry of native BI tables: a table registered here is scanned at once through this service's metadata scan (D7) and kept as that snapshot.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.nativemetadata.NativeMetadataBiDirectory;
import cn.bririro.datagov.governance.api.nativemetadata.NativeQueryPolicyApi;
import cn.bririro.datagov.integration.api.datasource.DataSourceDirectoryService;
import cn.bririro.datagov.integration.api.metadatascan.MetadataScanService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * {@code POST /stubs/governance/bi-tables} registers one table of a registered source for an actor of an
 * organisation, with the columns it keeps restricted and the masks and row filters its query policy applies; it
 * answers the table id and the source version and structure revision it was scanned at.
 */
@RestController
@RequestMapping("/stubs/governance/bi-tables")
public class NativeBiTables {
    public record Registration(long actorId, long orgId, long sourceId, String schema, String table,
                               Set<String> restricted, List<NativeQueryPolicyApi.Mask> masks,
                               List<NativeQueryPolicyApi.Filter> filters) {}

    record Registered(long orgId, NativeMetadataBiDirectory.Target target, Registration registration) {}

    private final Map<String, Registered> tables = new ConcurrentHashMap<>();

    @DubboReference(check = false)
    private DataSourceDirectoryService sources;

    @DubboReference(group = "aixun-datagov-metadata-scan", version = "1.0.0", check = false)
    private MetadataScanService scan;

    @PostMapping
    public Map<String, Object> register(@RequestBody Registration r) {
        var entry = sources.query(r.actorId(), r.orgId(), List.of(r.sourceId()), null, 1).entries().getFirst();
        var source = new MetadataScanService.Source(r.actorId(), r.orgId(), r.sourceId(), entry.version());
        var structure = scan.structure(new MetadataScanService.TableQuery(source, entry.databaseName(), r.schema(),
                r.table()));
        Set<String> restricted = r.restricted() == null ? Set.of() : r.restricted();
        var fields = structure.fields().stream().map(f -> new NativeMetadataBiDirectory.Field(f.name(), f.dataType(),
                f.nativeType(), null, null, null, restricted.contains(f.name()))).toList();
        var keys = structure.constraints().stream().filter(c -> Set.of("PRIMARY_KEY", "UNIQUE").contains(c.type()))
                .map(MetadataScanService.Constraint::columns).toList();
        String id = UUID.randomUUID().toString();
        var target = new NativeMetadataBiDirectory.Target(id, r.sourceId(), entry.version(),
                sha256(structure.fields().stream().map(f -> f.name() + ":" + f.nativeType()).toList().toString()),
                entry.databaseName(), r.schema(), r.table(), fields, keys);
        tables.put(id, new Registered(r.orgId(), target, r));
        return Map.of("tableId", id, "sourceVersion", target.sourceVersion(), "revision", target.revision());
    }

    /** The table as the organisation's actors see it, or null. */
    Registered find(String tableId, long orgId) {
        Registered found = tableId == null ? null : tables.get(tableId);
        return found != null && found.orgId() == orgId ? found : null;
    }

    static String sha256(String value) { return stubs.hosts.Sha256.hex(value); }
}
