/*
 * Returns the logged-in user id and throws forbidden when it is null, zero or negative.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;

import org.springframework.stereotype.Component;

/** 提取当前Sa-Token用户。 */
@Component
final class AiProviderActorContext {
    long actorId() {
        Long actorId = LoginHelper.getUserId();
        if (actorId == null || actorId <= 0) {
            throw AiProviderDomainException.forbidden();
        }
        return actorId;
    }
}
