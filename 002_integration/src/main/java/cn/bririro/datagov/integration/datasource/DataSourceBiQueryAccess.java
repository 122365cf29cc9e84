/*
 * Authorises BI and API data access by asking the remote user service for a decision per purpose.
 * Every required purpose must come back allowed, with the decision echoing the same user,
 * department and purpose, and with a fresh timestamp.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
public class DataSourceBiQueryAccess {
    /**
     * No retries and a 3-second timeout. check=false means startup does not wait for a provider.
     */
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;
    /**
     * Both purposes are checked, so an actor needs BI_QUERY and BI_NATIVE_QUERY together.
     */
    void require(long actor, long department) { require(actor, department, List.of("BI_QUERY", "BI_NATIVE_QUERY")); }
    void requireExport(long actor, long department) { require(actor, department, List.of("BI_EXPORT")); }
    void requireApi(long actor, long department, String purpose) {
        // Only the two API purposes are accepted here.
        if (!List.of("API_QUERY", "API_DEBUG").contains(purpose)) throw DataSourceOperationException.forbidden();
        require(actor, department, List.of(purpose));
    }
    private void require(long actor, long department, List<String> purposes) {
        if (actor <= 0 || department <= 0) throw DataSourceOperationException.forbidden();
        for (String purpose : purposes) {
            RemoteUserService.AssetActorDecision decision = users.resolveAssetActor(actor, department, purpose);
            Instant now = Instant.now();
            // checkedAt must fall between 10 seconds before and 5 seconds after the local clock;
            // otherwise, or on any mismatched field, access is refused.
            if (decision == null || !decision.allowed() || decision.userId() != actor || decision.deptId() != department
                    || !purpose.equals(decision.purpose()) || decision.checkedAt() == null
                    || decision.checkedAt().isBefore(now.minusSeconds(10))
                    || decision.checkedAt().isAfter(now.plusSeconds(5))) throw DataSourceOperationException.forbidden();
        }
    }
}
