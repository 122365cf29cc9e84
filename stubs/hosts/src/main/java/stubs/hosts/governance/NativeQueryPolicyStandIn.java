// Stand-in provider of the governance service's native query policy: decides each query from its registered table (restricted columns, masks, row filters) and accepts each decision's completion once.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.nativemetadata.NativeQueryPolicyApi;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(group = "aixun-datagov-native-query-policy", version = "1.0.0")
public class NativeQueryPolicyStandIn implements NativeQueryPolicyApi {
    record Prepared(long actorId, long departmentId, String fingerprint, String queryHash, Set<String> readable) {}

    private final NativeBiTables tables;
    private final Map<String, Prepared> prepared = new ConcurrentHashMap<>();

    public NativeQueryPolicyStandIn(NativeBiTables tables) { this.tables = tables; }

    /**
     * Refuses a table not registered for the department, a source version or revision other than the registered
     * one, and columns the table does not have; grants the asked columns less the restricted ones.
     */
    @Override
    public Decision prepare(Request request) {
        var found = tables.find(request.tableId(), request.departmentId());
        if (found == null || request.actorId() <= 0 || request.sourceVersion() != found.target().sourceVersion()
                || !found.target().revision().equals(request.revision())
                || !Set.of("SELECT", "EXPORT").contains(request.action()) || request.allowedColumns() == null
                || !found.target().fields().stream().map(f -> f.name()).toList().containsAll(request.allowedColumns())) {
            throw new IllegalStateException("NATIVE_QUERY_POLICY_DENIED");
        }
        var registration = found.registration();
        var columns = request.allowedColumns().stream()
                .filter(c -> registration.restricted() == null || !registration.restricted().contains(c)).toList();
        var masks = registration.masks() == null ? List.<Mask>of()
                : registration.masks().stream().filter(m -> columns.contains(m.field())).toList();
        var filters = registration.filters() == null ? List.<Filter>of() : registration.filters();
        String queryId = UUID.randomUUID().toString();
        String fingerprint = NativeBiTables.sha256(String.join("|", queryId, request.tableId(),
                Long.toString(request.sourceVersion()), request.revision(), request.action(), columns.toString(),
                masks.toString(), filters.toString(), String.valueOf(request.queryHash())));
        prepared.put(queryId, new Prepared(request.actorId(), request.departmentId(), fingerprint,
                request.queryHash(), Set.copyOf(columns)));
        return new Decision(queryId, fingerprint, found.target().revision(), columns, filters, masks, List.of());
    }

    /** Accepts the completion of a prepared query once, by its actor, for the plan and columns it was granted. */
    @Override
    public Receipt complete(Completion completion) {
        var decision = prepared.remove(completion.queryId());
        return new Receipt(decision != null && decision.actorId() == completion.actorId()
                && decision.departmentId() == completion.departmentId()
                && decision.fingerprint().equals(completion.fingerprint())
                && decision.queryHash() != null && decision.queryHash().equals(completion.queryHash())
                && completion.outputSources() != null && decision.readable().containsAll(completion.outputSources()));
    }
}
