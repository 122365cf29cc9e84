/*
 * Re-verifies, for a quality-rule draft request, the profile evidence the request cites. It
 * returns null when none is cited. Otherwise it requires the logged-in user to be the actor with a
 * positive department. It authorizes that actor for PROFILE_QUALITY_AI, fetches the current
 * profile context and checks it against the request.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.governance.api.dataprofile.ProfileEvidenceDirectory;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

/** 从画像域重新核验请求所引用的画像证据。 */
@Component
class ProfileQualityEvidence {
    @DubboReference(version = "1.0.0", check = false, timeout = 30000, retries = 0)
    private ProfileEvidenceDirectory directory;

    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteUserService users;

    /**
     * Null means the request carries no profile evidence. A non-null result has passed every
     * consistency check below.
     */
    ProfileEvidenceDirectory.Context require(
            long actor, AiProviderApi.QualityRuleDraftRequest request) {
        AiProviderApi.QualityRuleProfileSelection selection = request.profileEvidence();
        if (selection == null) {
            return null;
        }
        Long department = LoginHelper.getDeptId();
        // The actor id passed in must equal the session user, and the department must be at least
        // 1.
        if (department == null || department < 1 || !Long.valueOf(actor).equals(LoginHelper.getUserId())) {
            throw AiProviderDomainException.forbidden();
        }
        String purpose = "PROFILE_QUALITY_AI";
        if (!AiWorkbenchAuthorization.trusted(
                users.resolveAssetActor(actor, department, purpose),
                actor,
                department,
                purpose,
                Instant.now())) {
            throw AiProviderDomainException.forbidden();
        }
        ProfileEvidenceDirectory.Context context = directory.current(
                new ProfileEvidenceDirectory.Selection(selection.snapshotId(), selection.columns()));
        // The context is rejected unless its hash matches, its source label equals the request's
        // object FQN, and its snapshot id and column set match the selection. Columns are compared
        // as sets, so order and duplicates do not count.
        if (context == null
                || !Objects.equals(context.contextSha256(), selection.contextSha256())
                || !request.objectFqn().equals(context.sourceLabel())
                || context.selection().snapshotId() != selection.snapshotId()
                || !new HashSet<>(context.selection().columns()).equals(new HashSet<>(selection.columns()))) {
            throw AiProviderDomainException.invalid("画像证据已变化，请重新核对后生成");
        }
        return context;
    }
}
