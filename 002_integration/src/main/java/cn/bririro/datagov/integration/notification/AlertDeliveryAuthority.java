/*
 * Allows an alert call only when the remote user service resolves the actor for the view or send
 * purpose into a matching, fresh, allowed decision. Every other outcome, including an exception
 * from the remote call, raises the same forbidden error.
 */
package cn.bririro.datagov.integration.notification;

import cn.bririro.datagov.integration.api.notification.ExternalAlertDeliveryService;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class AlertDeliveryAuthority {

    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    void require(ExternalAlertDeliveryService.Scope scope, boolean send) {
        if (scope == null || scope.actorId() <= 0 || scope.orgId() <= 0) {
            throw rejected();
        }
        var purpose = send ? "ALERT_EXTERNAL_SEND" : "ALERT_EXTERNAL_VIEW";
        try {
            var decision = users.resolveAssetActor(scope.actorId(), scope.orgId(), purpose);
            var now = Instant.now();
            // The decision must echo the same user, department and purpose, and must have been
            // checked no more than 10 seconds ago and no more than 5 seconds ahead of local time;
            // a checkedAt 12 seconds old is rejected.
            if (decision != null && decision.allowed() && decision.userId() == scope.actorId()
                    && decision.deptId() == scope.orgId() && purpose.equals(decision.purpose())
                    && decision.checkedAt() != null
                    && !decision.checkedAt().isBefore(now.minusSeconds(10))
                    && !decision.checkedAt().isAfter(now.plusSeconds(5))) {
                return;
            }
        } catch (RuntimeException ignored) { }
        throw rejected();
    }

    private static IllegalArgumentException rejected() {
        return new IllegalArgumentException("ALERT_DELIVERY_FORBIDDEN");
    }
}
