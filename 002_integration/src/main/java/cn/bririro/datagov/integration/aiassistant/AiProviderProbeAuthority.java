/*
 * Resolves the logged-in user and department and checks purposes through the remote user service.
 * model requires PROVIDER_PROBE_VIEW and then PAGE_AI_P04.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class AiProviderProbeAuthority {
  /**
   * There is no startup availability check, a five-second timeout and no retries, so a slow call
   * fails once rather than repeating.
   */
  @DubboReference(check = false, timeout = 5000, retries = 0)
  private RemoteUserService users;

  AiWorkbenchDomain.Actor current() {
    Long user = LoginHelper.getUserId();
    Long dept = LoginHelper.getDeptId();
    // Missing, zero or negative ids are forbidden before any remote call is made.
    if (user == null || dept == null || user <= 0 || dept <= 0) {
      throw AiProviderDomainException.forbidden();
    }
    return new AiWorkbenchDomain.Actor(user, dept);
  }

  void require(AiWorkbenchDomain.Actor actor) {
    check(actor, "PROVIDER_PROBE_VIEW");
  }

  void model(AiWorkbenchDomain.Actor actor) {
    require(actor);
    check(actor, "PAGE_AI_P04");
  }

  private void check(AiWorkbenchDomain.Actor actor, String purpose) {
    try {
      // A remote failure and an untrusted answer both end in the same forbidden error below.
      if (AiWorkbenchAuthorization.trusted(users.resolveAssetActor(
          actor.userId(), actor.departmentId(), purpose), actor.userId(),
          actor.departmentId(), purpose, Instant.now())) {
        return;
      }
    }
    catch (RuntimeException ignored) {
    }
    throw AiProviderDomainException.forbidden();
  }
}
