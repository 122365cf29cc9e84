/*
 * Allows the component observation view only when the remote user service returns an allowed
 * decision for the same actor id, org scope and purpose. That decision must also have been checked
 * no more than 10 seconds ago and no more than 5 seconds ahead of local time. Anything else throws
 * forbidden.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class ComponentNodeObservationAuthority {
    /**
     * In Dubbo, check=false lets startup proceed without a provider, and each call waits at most 5
     * seconds with no retry.
     */
    @DubboReference(check = false, timeout = 5_000, retries = 0)
    private RemoteUserService users;

    void require(CollectionNodeActorProvider.Actor actor) {
        var purpose = "EXTERNAL_COMPONENT_OBSERVATION_VIEW";
        try {
            var decision = users.resolveAssetActor(actor.actorId(), actor.orgScopeId(), purpose);
            var now = Instant.now();
            // If now is T, a checkedAt of T minus 11 seconds fails and T plus 4 seconds passes.
            if (decision != null
                    && decision.allowed()
                    && decision.userId() == actor.actorId()
                    && decision.deptId() == actor.orgScopeId()
                    && purpose.equals(decision.purpose())
                    && decision.checkedAt() != null
                    && !decision.checkedAt().isBefore(now.minusSeconds(10))
                    && !decision.checkedAt().isAfter(now.plusSeconds(5))) {
                return;
            }
        } catch (RuntimeException ignored) {
            // A failed lookup denies access.
        }
        // Reached on a null or mismatched decision and on any lookup exception.
        throw CollectionNodeOperationException.forbidden();
    }
}
