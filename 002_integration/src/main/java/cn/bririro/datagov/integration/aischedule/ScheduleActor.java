/*
 * Decides whether the current login user, or a stored schedule owner during background runs, may
 * act on AI schedules. Both paths ask the remote user service and accept only fresh decisions that
 * echo every requested value, and both share fresh() for the time window.
 */
package cn.bririro.datagov.integration.aischedule;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.RemoteUserService;
import cn.dev33.satoken.stp.StpUtil;

import java.time.Instant;
import java.util.Locale;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

/** 动作权限、登录主体和资产主体回核的任何失败都统一按业务拒绝处理。 */
@Component
class ScheduleActor {
    /**
     * Prefix for the permission codes; the action is appended as given, while the remote purpose
     * uses its upper-case form.
     */
    static final String PREFIX = "aixun:ai:schedule:";
    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    /**
     * For action "run", the permission "aixun:ai:schedule:run" is checked locally and then
     * "SCHEDULE_RUN" is re-checked remotely. Ids that are zero or negative are rejected.
     */
    Actor current(String action) {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // 需要有效的登录用户、部门以及对应动作的权限。
        if (user == null || dept == null || user <= 0 || dept <= 0
                || !StpUtil.hasPermission(PREFIX + action)) {
            throw ScheduleException.forbidden();
        }
        var purpose = "SCHEDULE_" + action.toUpperCase(java.util.Locale.ROOT);
        // 远程回核的异常同样按拒绝处理。
        try {
            var d = users.resolveAssetActor(user, dept, purpose);
            Instant now = Instant.now();
            if (d == null || !d.allowed()
                    || d.userId() != user || d.deptId() != dept
                    || !purpose.equals(d.purpose()) || !fresh(d.checkedAt(), now)) {
                throw ScheduleException.forbidden();
            }
        } catch (RuntimeException e) {
            throw ScheduleException.forbidden();
        }
        return new Actor(user, dept);
    }

    /**
     * Used without a login context: it returns false rather than throwing, and requires the
     * decision to echo the plan id and both flags.
     */
    boolean background(long user, long dept, String plan, boolean model, boolean knowledge) {
        try {
            var d = users.resolveAssistantScheduleActor(user, dept, plan, model, knowledge);
            return d != null && d.allowed() && d.userId() == user && d.deptId() == dept
                    && plan.equals(d.scheduleId()) && d.useModel() == model
                    && d.withKnowledge() == knowledge && fresh(d.checkedAt(), Instant.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Accepts a check time from 60 s before now up to 5 s after now; a null time is rejected.
     */
    static boolean fresh(Instant at, Instant now) {
        return at != null && !at.isBefore(now.minusSeconds(60)) && !at.isAfter(now.plusSeconds(5));
    }
    record Actor(long id, long department) {}
}
