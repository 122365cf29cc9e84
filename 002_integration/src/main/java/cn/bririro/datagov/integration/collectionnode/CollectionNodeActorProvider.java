/*
 * Builds the caller's identity from the login session: user id, department id as organisation
 * scope, and role ids. The record is compared by value, so a later call can detect a changed
 * session.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.model.LoginUser;
import cn.bririro.system.api.model.RoleDTO;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class CollectionNodeActorProvider {

    public Actor current() {
        Long actorId = LoginHelper.getUserId();
        Long orgScopeId = LoginHelper.getDeptId();
        LoginUser loginUser = LoginHelper.getLoginUser();
        // Missing or non-positive ids, or no login user, fail as forbidden, so both ids in an
        // Actor are always positive.
        if (actorId == null || actorId <= 0
                || orgScopeId == null || orgScopeId <= 0
                || loginUser == null) {
            throw CollectionNodeOperationException.forbidden();
        }
        // Null roles give an empty set; null or non-positive role ids are dropped and duplicates
        // collapse.
        Set<Long> roleIds = loginUser.getRoles() == null ? Set.of() : loginUser.getRoles().stream()
                .map(RoleDTO::getRoleId)
                .filter(roleId -> roleId != null && roleId > 0)
                .collect(Collectors.toUnmodifiableSet());
        return new Actor(actorId, orgScopeId, roleIds);
    }

    public record Actor(long actorId, long orgScopeId, Set<Long> roleIds) {
    }
}
