/*
 * Turns the caller's user and department ids from LoginHelper into a Scope for one action,
 * throwing the shared 403 when either id is null or non-positive or the caller lacks the
 * permission PREFIX plus action.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.stp.StpUtil;

import org.springframework.stereotype.Component;

@Component
class ReportingActor {

    record Scope(long user, long organization) {}

    static final String PREFIX = "aixun:integration:regulatory-reporting:";

    Scope current(String action) {
        Long user = LoginHelper.getUserId();
        Long organization = LoginHelper.getDeptId();
        if (user == null || organization == null || user <= 0 || organization <= 0
                || !StpUtil.hasPermission(PREFIX + action)) {
            throw ReportingException.forbidden();
        }
        return new Scope(user, organization);
    }

    /**
     * Checks only the credential permission and resolves no scope.
     */
    void credentials() {
        if (!StpUtil.hasPermission(PREFIX + "credential")) {
            throw ReportingException.forbidden();
        }
    }
}
