/*
 * Wraps every method of the two AI controllers with a permission gate. The method's single
 * SaCheckPermission value is mapped to a purpose code, and the remote user service is asked
 * whether the logged-in user and department may act for that purpose. The check runs once before
 * the call and again after it, so the result is only returned if the grant still holds afterwards.
 * Every rejection, whether from mapping, login data, a remote exception or a stale decision,
 * surfaces as the same forbidden exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.RemoteUserService;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboReference;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
class AiWorkbenchAuthorization {
    /**
     * Only these four permission strings are recognised; any other value maps to null and is
     * refused.
     */
    private static final Map<String, String> PURPOSES = Map.of(
            "aixun:ai:workbench:view", "WB_VIEW",
            "aixun:ai:workbench:edit", "WB_EDIT",
            "aixun:ai:workbench:generate", "WB_GENERATE",
            "aixun:ai:workbench:stop", "WB_STOP");

    @DubboReference(check = false, timeout = 5_000, retries = 0)
    private RemoteUserService users;

    @Around("within(cn.bririro.datagov.integration.aiassistant.AiWorkbenchController) || within(cn.bririro.datagov.integration.aiassistant.AiBusinessDraftController)")
    public Object authorize(ProceedingJoinPoint call) throws Throwable {
        Method method = ((MethodSignature) call.getSignature()).getMethod();
        SaCheckPermission binding = method.getAnnotation(SaCheckPermission.class);
        // A method with no annotation, or with more than one permission value, is refused rather
        // than matched on its first value.
        if (binding == null || binding.value().length != 1) {
            throw AiProviderDomainException.forbidden();
        }
        String purpose = PURPOSES.get(binding.value()[0]);
        Long userId = LoginHelper.getUserId();
        Long deptId = LoginHelper.getDeptId();
        if (purpose == null || userId == null || deptId == null
                || userId <= 0L || deptId <= 0L) {
            throw AiProviderDomainException.forbidden();
        }
        check(userId, deptId, purpose);
        Object result = call.proceed();
        // The second check can still throw after the call has run, in which case the caller gets
        // forbidden instead of the result.
        check(userId, deptId, purpose);
        return result;
    }

    private void check(long userId, long deptId, String purpose) {
        try {
            RemoteUserService.AssetActorDecision decision = users.resolveAssetActor(
                    userId, deptId, purpose);
            if (trusted(decision, userId, deptId, purpose, Instant.now())) {
                return;
            }
        } catch (RuntimeException ignored) {
            // Centralize the response so callers cannot distinguish dependency,
            // actor, purpose, or freshness failures.
        }
        throw AiProviderDomainException.forbidden();
    }

    /**
     * The decision must echo the requested user, dept and purpose and be stamped between ten
     * seconds ago and five seconds ahead. A decision checked 11 seconds ago fails, while one
     * checked 10 seconds ago passes.
     */
    static boolean trusted(RemoteUserService.AssetActorDecision decision,
            long userId, long deptId, String purpose, Instant now) {
        return decision != null
                && decision.allowed()
                && decision.userId() == userId
                && decision.deptId() == deptId
                && purpose.equals(decision.purpose())
                && decision.checkedAt() != null
                && !decision.checkedAt().isBefore(now.minusSeconds(10))
                && !decision.checkedAt().isAfter(now.plusSeconds(5));
    }
}
