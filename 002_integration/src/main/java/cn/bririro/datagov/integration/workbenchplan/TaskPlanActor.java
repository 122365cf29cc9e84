/*
 * Builds an Actor for a workbench action only when the login ids, the Sa-Token permission and a
 * fresh remote user-service decision agree; any failure or remote error becomes the same 403
 * TaskPlanException.
 */
package cn.bririro.datagov.integration.workbenchplan;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.RemoteUserService;
import cn.dev33.satoken.stp.StpUtil;

import java.time.Instant;
import java.util.Locale;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class TaskPlanActor {
    static final String PREFIX = "aixun:ai:workbench:";
    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    Actor current(String action) {
        Long user = LoginHelper.getUserId(), dept = LoginHelper.getDeptId();
        String purpose = "WB_" + action.toUpperCase(Locale.ROOT);
        // Action "edit" gives purpose "WB_EDIT" and permission "aixun:ai:workbench:edit"; missing
        // or non-positive ids fail before the remote call.
        if (user == null || dept == null || user <= 0 || dept <= 0 || !StpUtil.hasPermission(PREFIX + action)) throw TaskPlanException.forbidden();
        try {
            RemoteUserService.AssetActorDecision decision = users.resolveAssetActor(user, dept, purpose);
            Instant now = Instant.now();
            // The decision must echo the user, department and purpose, and its checkedAt must lie
            // between 10 seconds before and 5 seconds after now.
            if (decision == null || !decision.allowed() || decision.userId() != user.longValue() || decision.deptId() != dept.longValue() || !purpose.equals(decision.purpose())
                || decision.checkedAt() == null || decision.checkedAt().isBefore(now.minusSeconds(10)) || decision.checkedAt().isAfter(now.plusSeconds(5)))
                throw TaskPlanException.forbidden();
        } catch (RuntimeException e) { throw TaskPlanException.forbidden(); }
        return new Actor(user, dept);
    }

    record Actor(long id, long department) {}
}
