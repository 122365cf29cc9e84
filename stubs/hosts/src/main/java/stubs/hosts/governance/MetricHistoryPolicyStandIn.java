// Stand-in provider of the governance service's metric-history policy: allows a seeded actor of the department to read a result whose fields are columns of the confirmed structure.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.nativemetadata.MetricHistoryPolicyDirectory;
import stubs.hosts.operations.OperationsSeed;
import stubs.hosts.system.SystemSeed;

import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0", group = "aixun-datagov-metric-history-policy")
public class MetricHistoryPolicyStandIn implements MetricHistoryPolicyDirectory {
    private static final Set<String> ACTIONS = Set.of("READ", "EXPORT", "ALERT_READ");

    private final SystemSeed seed;

    public MetricHistoryPolicyStandIn(SystemSeed seed) { this.seed = seed; }

    /** The fingerprint is the SHA-256 of the whole request, so the same question answers the same fingerprint. */
    @Override
    public Decision require(Request request) {
        Set<String> columns = request.columns() == null ? Set.of() : request.columns().stream()
                .map(column -> column.name().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        boolean allowed = ACTIONS.contains(request.action()) && request.fields() != null && !request.fields().isEmpty()
                && request.fields().stream().allMatch(field -> columns.contains(field.toLowerCase(Locale.ROOT)))
                && seed.user(request.actorId()).filter(user -> user.deptId() == request.departmentId()).isPresent();
        return new Decision(allowed, OperationsSeed.hash(request), Instant.now());
    }
}
