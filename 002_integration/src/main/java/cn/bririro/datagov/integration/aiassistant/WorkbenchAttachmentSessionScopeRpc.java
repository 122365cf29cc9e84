/*
 * Dubbo service that decides whether the current login may view or edit one active workbench
 * session. require refuses unless same-token checking is enabled. It then validates the session
 * id, requires a positive user and department, and resolves authority for WB_EDIT or WB_VIEW. Next
 * it looks up the session for that actor, and only an ACTIVE session yields a Scope stamped with
 * the current time. Every refusal is the same forbidden exception.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.integration.api.aiassistant.WorkbenchAttachmentSessionScope;
import cn.bririro.system.api.RemoteUserService;
import cn.dev33.satoken.SaManager;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;

/** Verifies that the logged-in user may view or edit the requested active workbench session. */
@RequiredArgsConstructor
@DubboService(version = "1.0.0")
public class WorkbenchAttachmentSessionScopeRpc implements WorkbenchAttachmentSessionScope {
    private final AiWorkbenchRepository sessions;

    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    @Override
    public WorkbenchAttachmentSessionScope.Scope require(String sessionId, boolean editing) {
        // Refuses the call when same-token checking is not set to TRUE.
        if (!Boolean.TRUE.equals(SaManager.getConfig().getCheckSameToken())) {
            throw AiProviderDomainException.forbidden();
        }
        AiWorkbenchDomain.id(sessionId);
        var user = LoginHelper.getUserId();
        var department = LoginHelper.getDeptId();
        // Null or non-positive ids are refused before any remote lookup.
        if (user == null || department == null || user <= 0 || department <= 0) {
            throw AiProviderDomainException.forbidden();
        }
        // Editing asks for the stronger WB_EDIT purpose; viewing only needs WB_VIEW.
        var purpose = editing ? "WB_EDIT" : "WB_VIEW";
        try {
            var proof = users.resolveAssetActor(user, department, purpose);
            if (!AiWorkbenchAuthorization.trusted(proof, user, department, purpose, Instant.now())) {
                throw AiProviderDomainException.forbidden();
            }
        } catch (RuntimeException authorityFailed) {
            // Every stale or denied authority check has the same safe external answer.
            throw AiProviderDomainException.forbidden();
        }
        // The lookup is made for this actor, so a session that is absent for them looks the same
        // as a denied one.
        var session = sessions.find(new AiWorkbenchDomain.Actor(user, department), sessionId, false)
                .orElseThrow(AiProviderDomainException::forbidden);
        if (!"ACTIVE".equals(session.status())) throw AiProviderDomainException.forbidden();
        return new WorkbenchAttachmentSessionScope.Scope(
                sessionId, user, department, editing, Instant.now());
    }
}
