/*
 * Checks that a user and department may use the AI assistant on a page, by asking the remote user
 * service for a decision under the purpose "PAGE_AI_" plus the page id.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class PageAssistAccess {

    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    void require(long user, long department, String page) {
        if (user <= 0 || department <= 0) throw PageAssistException.forbidden();
        var purpose = "PAGE_AI_" + page;
        try {
            var decision = users.resolveAssetActor(user, department, purpose);
            var now = Instant.now();
            // The decision must be allowed and echo the same user, department and purpose, with
            // checkedAt between 10 seconds before and 5 seconds after now; a decision checked 12
            // seconds ago fails.
            if (decision == null || !decision.allowed() || decision.userId() != user
                    || decision.deptId() != department || !purpose.equals(decision.purpose())
                    || decision.checkedAt() == null
                    || decision.checkedAt().isBefore(now.minusSeconds(10))
                    || decision.checkedAt().isAfter(now.plusSeconds(5))) {
                throw PageAssistException.forbidden();
            }
        } catch (RuntimeException error) {
            throw PageAssistException.forbidden();
        }
    }
}
